/*
 * Builds the smart-search screen for one camera and launches the search. onCreateView reads the
 * camera, start time, server address and analytics level from the arguments and styles the search
 * button. onActivityCreated fills a ViewPager with time and size tabs, plus a direction tab when
 * the analytics level contains "full". get_alarm_image loads a snapshot into image_hd and, on the
 * Glide path, lays an 80-cell grid over it whose touched cells are kept in matrix_selected_values.
 * The button copies the tab values and that selection into a Bundle and replaces cameras_container
 * with FragmentSmartSearchResultSD, adding the step to the back stack.
 */
package com.melnevan.vxmobility.fragments.SmartSearch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.SmartSearch.resultSD.FragmentSmartSearchResultSD;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.imageload.ImageDownloader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentSmartSearch extends Fragment {

    private View selfView;

    private FloatingActionButton fab;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Start time from the arguments, with two zeros appended on load; get_alarm_image falls back
     * to it when the time tab has no date.
     */
    private String timeID;
    private String camera_id = null;
    private String camera_smartanalytics = "";

    private ImageView image_hd = null;

    private GridView gv = null;
    /**
     * Grid positions the user has marked, in the order they were first selected; the touch handler
     * keeps duplicates out.
     */
    private List<Integer> matrix_selected_values = new ArrayList<>();
    /**
     * Cell last handled by the touch listener, so a drag reacts only on entering a new cell; -1
     * before any touch.
     */
    private int previous_position =-1;
    /**
     * True while a drag is adding cells and false while it is clearing them; set again on each
     * ACTION_DOWN.
     */
    private boolean selection_mode = false;

    private ProgressBar progress_bar;

    /**
     * When both this and serveur_connection_key come from the arguments, get_alarm_image uses them
     * instead of the ServeurInfo singleton's address and key.
     */
    private String serveur_uri = null;
    private String serveur_connection_key = null;

    public FragmentSmartSearch(){

    }

    private FragmentSmartSearch_TimeBlock timeBlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {

            timeID = getArguments().getString("timeID");

            timeID += "00";

            // Bundle.getInt returns 0 for a missing key, so the id becomes "0" in that case.
            camera_id = String.valueOf(getArguments().getInt("camera"));

            serveur_uri = getArguments().getString("serveur_uri");
            serveur_connection_key = getArguments().getString("serveur_connection_key");
            camera_smartanalytics = getArguments().getString("smartanalytics");
        }

        selfView = inflater.inflate(R.layout.detail_fragment_smart_search, container, false);

        image_hd = selfView.findViewById(R.id.smart_search_image); //Image

        image_hd.setVisibility(View.VISIBLE);

        //Fab
        fab = selfView.findViewById(R.id.fab_start_search);

        // From Lollipop on the tint list is tried first; a NoSuchMethodError at run time falls
        // back to a plain background color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                fab.setBackgroundTintList(ColorStateList.valueOf(ServeurInfo.getInstance().get_app_color()));
            }catch(java.lang.NoSuchMethodError e){
                fab.setBackgroundColor(ServeurInfo.getInstance().get_app_color());
            }
        } else {
            fab.setBackgroundColor(ServeurInfo.getInstance().get_app_color());
        }

        // The button is hidden unless ServeurInfo holds an API version and isApiVersion returns
        // true.
        if( ServeurInfo.getInstance().getApiVersion() == null ||
            ServeurInfo.getInstance().isApiVersion() != true){

            fab.setVisibility(View.GONE);
        }

        int color = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.current_theme_text_color);
        fab.setColorFilter(color);

        gv = selfView.findViewById(R.id.gridview);

        return selfView;
    }

    //onActivityCreated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.e(false, "Fragment Smart","onActivityCreated");

        viewPager = null;
        viewPager = selfView.findViewById(R.id.fragment_smartsearch_viewpager);
        // A limit of 4 keeps all of the at most three tab pages alive, so values entered in one
        // tab survive switching to another.
        viewPager.setOffscreenPageLimit(4);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        timeBlock = new FragmentSmartSearch_TimeBlock();
        // Kept in a field because get_alarm_image and the button handler both read its date.
        timeBlock.setCamera(camera_id);
        adapter.addFragment(timeBlock, getString(R.string.smart_search_area_datetime));

        final FragmentSmartSearch_SizeBlock sizeBlock = new FragmentSmartSearch_SizeBlock();
        sizeBlock.setSmartanalytics(camera_smartanalytics);

        adapter.addFragment(sizeBlock, getString(R.string.smart_search_area_size));

        // Created in every case so the button handler can read it, but shown as a tab only for
        // "full" analytics.
        final FragmentSmartSearch_DirectionBlock directionBlock = new FragmentSmartSearch_DirectionBlock();

        if (camera_smartanalytics.contains("full"))
        {
            adapter.addFragment(directionBlock, getString(R.string.smart_search_area_direction));
        }

        viewPager.setAdapter(adapter);

        tabLayout = selfView.findViewById(R.id.fragment_smartsearch_tabs);
        tabLayout.setupWithViewPager(viewPager);

        fab.show();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The click does nothing until a date is chosen in the time tab.
                if (timeBlock.getDate_value() != null) {
                    String camera_id = FragmentSmartSearch.this.camera_id;
                    String datetime = timeBlock.getDate_value();
                    String searchtime = timeBlock.getDuration_value();

                    String minobjsize = sizeBlock.get_min_obj_size();
                    String maxobjsize = sizeBlock.get_max_obj_size();

                    String obj_directions = directionBlock.get_directions();
                    String obj_colors = directionBlock.get_colors();

                    String obj_movement = sizeBlock.get_obj_movement();
                    // The list's toString is stripped to a plain comma list: [3, 12, 5] becomes
                    // "3,12,5" and an empty selection becomes "".
                    String stringMatrix = matrix_selected_values.toString().replace("[", "").replace("]", "").replace(" ", "");

                    // These three values and "polygon" are always sent as empty strings.
                    String minObjWidth = "";
                    String minObjHeight = "";
                    String enclosedBox = "";

                    Bundle bundle = new Bundle();
                    bundle.putString("camera_id", camera_id);
                    bundle.putString("starttime", datetime);
                    bundle.putString("searchtime", searchtime);
                    bundle.putString("polygon", enclosedBox);
                    bundle.putString("min_obj_size", minobjsize);
                    bundle.putString("max_obj_size", maxobjsize);
                    bundle.putString("obj_width", minObjWidth);
                    bundle.putString("obj_height", minObjHeight);
                    bundle.putString("obj_directions", obj_directions);
                    bundle.putString("obj_colors", obj_colors);
                    bundle.putString("obj_movement", obj_movement);
                    bundle.putString("matrix", stringMatrix);

                    FragmentSmartSearchResultSD fragmentSmartSearchResult = new FragmentSmartSearchResultSD();
                    fragmentSmartSearchResult.setArguments(bundle);

                    // The transaction needs the hosting activity; once the fragment is detached
                    // the click does nothing.
                    if(getActivity() != null){
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // addToBackStack lets Back return from the results to this screen.
                        transaction.replace(R.id.cameras_container, fragmentSmartSearchResult);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }
        });
    }

    //setUserVisibleHint
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only logs the new visibility value.
        Logger.e(false,"Fragment Smart","setUserVisibleHint "+isVisibleToUser);
    }

    //onResume
    @Override
    public void onResume() {
        super.onResume();

        Logger.e(false, "Fragment Smart","onResume");

        // Every resume locks the activity to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Builds the snapshot request and loads it into image_hd. The time is the time tab's date when
     * one is set, else timeID; the host and key are the argument values when both are present,
     * else those of ServeurInfo. Example: camera 4 and time T give the query
     * "camid=4&datetime=T&videostream=2".
     */
    public void get_alarm_image(){

        String date = "";
        String uri = "";

        if( timeBlock != null && timeBlock.getDate_value() != null ){

            Logger.e(false,"Fragment Smart","DATE     : "+timeBlock.getDate_value());
            date = "camid="+camera_id+"&datetime="+ timeBlock.getDate_value()+"&videostream=2";

        }else{
            date = "camid="+camera_id+"&datetime="+ timeID +"&videostream=2";
        }

        if( serveur_uri != null &&
            serveur_connection_key != null ) {

            uri = serveur_uri + "/cgi-bin/vxsnapshot?"+ date +"&key="+serveur_connection_key;

        }else{

            uri = ServeurInfo.getInstance().getUri()
                    +"/cgi-bin/vxsnapshot?"
                    + date
                    +"&key="
                    + ServeurInfo.getInstance().getConnectionKey();
        }

        // the connection key is kept out of the log
        Logger.e(false,"SMART SEARCH","get_alarm_image : "+date);

        // Without an accepted API version the image goes through ImageDownloader and no selection
        // grid is set up; only the Glide branch builds the grid.
        if( ServeurInfo.getInstance().getApiVersion() == null ||
            ServeurInfo.getInstance().isApiVersion() != true){

            ImageDownloader.getInstance().download( uri, image_hd );
            ImageDownloader.getInstance().clearCache();

        } else {

            if(getActivity() != null)
                if(getActivity().getApplicationContext() != null)
                    Glide
                            .with( getActivity().getApplicationContext() )
                            .load(uri)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    Logger.e(false,"Fragment Smart","Image onLoadFailed");
                                    if(getActivity() != null)
                                        if(getActivity().getApplicationContext() != null)
                                            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.str_error_image),Toast.LENGTH_SHORT).show();

                                    // Returning false leaves Glide's own failure handling in place
                                    // after the toast.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                    // Cells are sized from image_hd's size at this moment, so the
                                    // grid matches the picture as shown.
                                    Adapter myImageAdapter = new Adapter(getContext(), image_hd.getWidth(), image_hd.getHeight());
                                    gv.setAdapter(myImageAdapter);
                                    gv.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

                                    gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });

                                    gv.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {

                                            final int action = event.getActionMasked();
                                            final float x = event.getX();
                                            final float y = event.getY();
                                            // pointToPosition returns AdapterView.INVALID_POSITION
                                            // (-1) outside every cell; getChildAt(-1) is null, so
                                            // such a point changes no cell but still updates
                                            // previous_position.
                                            final int current_position = gv.pointToPosition((int) x, (int) y);

                                            View view_selected = null;

                                            // A cell reacts on a new touch, or when the finger moves
                                            // onto it from another cell, so each pass toggles it once.
                                            if (action == MotionEvent.ACTION_DOWN || previous_position != current_position) {

                                                previous_position = current_position;
                                                view_selected = gv.getChildAt(current_position);

                                                if (view_selected != null)
                                                {
                                                    if (action == MotionEvent.ACTION_DOWN)
                                                    {
                                                        // The first cell of a gesture sets the mode for the
                                                        // whole drag: pressing an unselected cell makes the
                                                        // drag select, pressing a selected one makes it
                                                        // clear. Example: with {5} selected, pressing 7 and
                                                        // dragging over 8 and 9 gives [5, 7, 8, 9]; a later
                                                        // press on 5 dragged over 7 leaves [8, 9].
                                                        selection_mode = !matrix_selected_values.contains(current_position);
                                                        //set the selection mode
                                                    }

                                                    final boolean has_selected = matrix_selected_values.contains(current_position);

                                                    if (selection_mode)
                                                    {
                                                        view_selected.setBackgroundColor(getResources().getColor(R.color.theme_alpha_red_background_color));
                                                        view_selected.setBackgroundResource(R.drawable.grid_border_selected);

                                                        if (!has_selected)
                                                        {
                                                            matrix_selected_values.add(current_position);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        view_selected.setBackgroundColor(Color.TRANSPARENT);
                                                        view_selected.setBackgroundResource(R.drawable.grid_border);

                                                        if (has_selected)
                                                        {
                                                            // indexOf is needed because remove(int) on a
                                                            // List<Integer> removes by index, not by value;
                                                            // passing current_position directly would drop a
                                                            // different entry.
                                                            matrix_selected_values.remove(matrix_selected_values.indexOf(current_position));
                                                        }
                                                    }

                                                }
                                            }

                                            // Returning false lets the GridView handle the event
                                            // as usual.
                                            return false;
                                        }
                                    });

                                    gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        }
                                    });

                                    // Returning false lets Glide still put the drawable into
                                    // image_hd.
                                    return false;
                                }
                            })
                            .into(image_hd);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    //onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //onStop
    @Override
    public void onStop() {
        super.onStop();

        if( viewPager != null )
            viewPager.destroyDrawingCache();

        // onActivityCreated looks the pager up again from selfView, so clearing it here is undone
        // on the next creation.
        viewPager = null;
    }

    /**
     * Pager adapter over a list of fragments, each with a title at the same index; addFragment
     * fills both lists before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // With this behaviour only the page on screen reaches RESUMED; the other pages stop at
            // STARTED.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Grid adapter for the selection overlay: the three-argument constructor makes 80 cells, each
     * a tenth of the image's width and an eighth of its height, so 10 by 8 of them fill the
     * picture.
     */
    private class Adapter extends BaseAdapter {

        private final Context mContext;
        private int parentWidth = -1;
        private int parentHeight = -1;
        /**
         * Count reported by getCount; -1 unless the sizing constructor sets it to 80.
         */
        private int size = -1;

        public Adapter(Context context){
            mContext = context;
        }

        public Adapter(Context context, int pWidth, int pHeight){
            mContext = context;
            parentHeight = pHeight;
            parentWidth = pWidth;
            size = 80;
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Example: a 1000 x 640 image gives 100 x 80 cells; without a measured width each cell
            // is 120 x 120.
            if( parentWidth != -1 )
                imageView.setLayoutParams(new AbsListView.LayoutParams(parentWidth/10, parentHeight/8));
            else
                imageView.setLayoutParams(new AbsListView.LayoutParams(120, 120));

            // A new ImageView is built on each call and its look is taken from
            // matrix_selected_values, so a redrawn cell shows its current state.
            if (matrix_selected_values.contains(position))
            {
                imageView.setBackgroundColor(getResources().getColor(R.color.theme_alpha_red_background_color));
                imageView.setBackgroundResource(R.drawable.grid_border_selected);
            }
            else
            {
                imageView.setBackgroundResource(R.drawable.grid_border);
            }

            return imageView;
        }
    }
}
