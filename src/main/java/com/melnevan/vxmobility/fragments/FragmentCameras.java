package com.melnevan.vxmobility.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.activity.NavigationCameraActivity;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.areas.AreaRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.FilterAdapter;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.KeyPairBoolData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the server's cameras grouped by zone as a grid or a list. It reloads every timeRequest ms
 * while visible and can filter by zone or hide disconnected cameras. When launched from a push
 * notification, it opens the alarm camera once after the first load.
 */
public class FragmentCameras extends Fragment {
    // Array containing areas
    private List<Areas> areaslist;
    // RecyclerView variable defining the view
    private RecyclerView mRecyclerView;
    // Reference to a swipe layout parent for pull to referesh
    private SwipeRefreshLayout mRefreshLayout;
    // Was this fragment launch from a notification ?
    private int notification_vxpush;
    /**
     * Notification fields are copied from the arguments in onCreateView. They are -1 or null when
     * the key is absent.
     */
    private int notification_vxalarmid;
    private String notification_vxkey;
    private String notification_vxserv;
    private String notification_vxalarmtime;
    private String notification_vxalarmcamera;
    private String notification_vxalarmname;
    private int notification_camera;
    private View selfView;
    // Is there "no zone" zone
    private boolean noArea = false;
    // Array for filtering areas(zones)
    private boolean[] checked_arealist = null;
    // Map containing zone parameters
    private Map<Integer, Boolean> mapped_areas_list = null;
    // Does the parameter have to display disconncted camera
    private boolean display_disconnected_cam = false;
    // StaggeredGridLayoutManager variable defining the layout type
    private StaggeredGridLayoutManager mStaggeredLayoutManager = null;
    // LinearLayoutManager lxvariable defining the layout type
    private LinearLayoutManager mLinerarLayoutManager = null;
    // AreaRecyclerAdapter variable defining the view through custom adapter
    private AreaRecyclerAdapter mAreaRecyclerAdapter = null;
    // Temporary variable that store data before populating the adapter
    private ArrayList<VxCoreObject> _tmp_items = null;
    // Text view displaying error
    private TextView txt_error_message = null;
    // ProgressBar id displaying when loading items
    private ProgressBar progress_bar;
    // Spancount of view
    private int spanCount = 2;
    // Boolean representing view type (true = listView / false = GridView)
    private boolean isListView = false;
    // Pick up request as parameter
    private int MY_REQUEST_ID;
    // Handler used to process updates on the last items
    private Handler myHandler = null;
    // Timer used for auto-refresh
    private Timer myTimer = null;
    // Timer delay
    private final int timeRequest = 1000 * 30;
    // Boolean defining if fragment is in loading state
    private boolean is_loading = true;

    //Runnable used by the handler
    final Runnable run = new Runnable() {
        // Posted on the main thread by myHandler at every timer tick. Each run starts a new
        // task_refresh_items.
        @Override
        public void run() {
            refreshZones();
        }
    };

    /**
     * onActivityResult
     * intent track back
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.e(false, "Fragment Camera", "onActivityResult");

        // Returning from a child activity stops auto-refresh. onResume restarts it because myTimer
        // is null again, but only if the fragment is visible.
        if(myTimer!=null){
            myHandler.removeCallbacks(run);
            myTimer.cancel();
            myHandler = null;
            myTimer = null;
        }

        // MY_REQUEST_ID is never assigned in this class, so it is 0. That matches the request code
        // 0 used by both startActivityForResult calls. Result code 1 from the child closes the
        // host activity too.
        if(requestCode==MY_REQUEST_ID && resultCode==1){
            getActivity().finish();
        }

    }

    /**
     * onActivityCreated
     * Activate layout
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.e(false, "Fragment Camera", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // selfView comes from onCreateView, which runs before this method, so these lookups find
        // the inflated layout.
        mRecyclerView = (RecyclerView) selfView.findViewById(R.id.recycler_camera);
        mRefreshLayout = (SwipeRefreshLayout) selfView.findViewById(R.id.swipeRefreshLayout_cameras);
        txt_error_message = (TextView) selfView.findViewById(R.id.vxcore_version_error_message);
        progress_bar = (ProgressBar) selfView.findViewById(R.id.marker_progress);
        txt_error_message.setSelected(true);

        // The version warning is hidden only when the API version is known and isApiVersion() is
        // true. Otherwise it stays as inflated.
        if(ServeurInfo.getInstance().getApiVersion()!=null){
            if(ServeurInfo.getInstance().isApiVersion())
                txt_error_message.setVisibility(View.GONE);
        }

        // The span count of 1 is replaced by spanCount before the manager is first used.
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(
                1, StaggeredGridLayoutManager.VERTICAL);

        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        mStaggeredLayoutManager.setSpanCount(spanCount);
        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);

        // Kept hidden until the first load completes. task_last_items.onPostExecute makes it
        // visible.
        mRecyclerView.setVisibility(View.GONE);

        if(!isListView){
            mStaggeredLayoutManager.setSpanCount(spanCount);
            mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
        }else{
            mRecyclerView.setLayoutManager(mLinerarLayoutManager);
        }

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshZones();
            }
        });

        // While is_loading is true, toggle() ignores taps, so the layout cannot switch before an
        // adapter exists.
        progress_bar.setVisibility(View.VISIBLE);
        is_loading = true;

        // The argument is ignored by task_last_items.
        new task_last_items().execute("test");

    }

    /**
     * onCreateView
     * Setup of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Logger.e(false, "Fragment Camera", "onCreateView");

        //Read the notification parameters
        if (getArguments() != null) {
            // Each getter falls back to -1 or null when the notification did not supply the key.
            notification_vxpush = getArguments().getInt("vxpush",-1);// for activity launching by a push notification
            notification_vxalarmid = getArguments().getInt("vxalarmid",-1);// for activity launching by a push notification
            notification_camera = getArguments().getInt("camera",-1);// for activity launching by a push notification
            notification_vxkey = getArguments().getString("vxkey",null);// for activity launching by a push notification
            notification_vxserv = getArguments().getString("vxserv",null);// for activity launching by a push notification
            notification_vxalarmtime = getArguments().getString("vxalarmtime",null);// for activity launching by a push notification
            notification_vxalarmcamera = getArguments().getString("vxalarmcamera",null);// for activity launching by a push notification
            notification_vxalarmname = getArguments().getString("vxalarmname",null);// for activity launching by a push notification

            // The arguments are replaced by a bundle with vxpush = -1. A view recreated from the
            // same fragment then does not reopen the alarm. Every other notification key is
            // dropped.
            Bundle b = new Bundle(); // RESET
            b.putInt("vxpush", -1);
            setArguments(b);
        }

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Each new view starts in grid mode, whatever was chosen before.
        isListView=false;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Screen diagonal in inches decides the number of columns
        if((Math.sqrt(Math.pow(metrics.widthPixels/metrics.xdpi,2) + Math.pow(metrics.heightPixels/metrics.ydpi,2)))>6){
            // Example: 1080×1920 px at 420 dpi gives 2.57 × 4.57 in, a diagonal of about 5.2 in,
            // so 2 columns. 1600×2560 px at 320 dpi gives 5 × 8 in, about 9.4 in, so 3 columns.
            spanCount = 3;
        }else{
            spanCount = 2;
        }

        selfView = inflater.inflate(R.layout.detail_fragment_cameras, container, false);

        return selfView;
    }

    /**
     * get_last_items
     */
    private void get_last_items() {
        Logger.e(false, "Fragment Camera", "get_last_items");
        // Runs on a background thread. _tmp_items is null when the fetch or the JSON parsing
        // failed.
        _tmp_items = getLastCameras();
    }

    /**
     * init_view
     * Fill the view
     */
    private void init_view(){
        // The click listener looks up positions in this captured list.
        final ArrayList<VxCoreObject> items = _tmp_items;

        mAreaRecyclerAdapter = new AreaRecyclerAdapter(getActivity(), items);
        mAreaRecyclerAdapter.setGridView(!isListView);
        mRecyclerView.setAdapter(mAreaRecyclerAdapter);
        final AreaRecyclerAdapter.OnItemClickListener onItemClickListener = new AreaRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View item, int position) {

                NavigationCameraActivity nav = new NavigationCameraActivity();
                Intent intent = new Intent(item.getContext(), nav.getClass());
                Bundle bundle = new Bundle();

                Logger.e(false, "Fragment Camera", "putExtras "+((Cameras) items.get(position)).getId() );

                // The camera id and connection state are passed to NavigationCameraActivity as the
                // "camera" and "camera_connected" extras.
                bundle.putInt("camera", ((Cameras) items.get(position)).getId());
                bundle.putInt("camera_connected", ((Cameras) items.get(position)).getConnected());
                intent.putExtras(bundle);
                // Request code 0 is compared with MY_REQUEST_ID in onActivityResult.
                startActivityForResult(intent, 0);

            }



        };

        mAreaRecyclerAdapter.setOnItemClickListener(onItemClickListener);
        txt_error_message.setSelected(true);
    }

    /**
     * onResume
     * Invalidate menu bar and start last zones demand
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().invalidateOptionsMenu();

        Logger.e(false, "Fragment Camera", "onResume");

        // The timer runs only while the fragment is visible and attached. In any other case a
        // running timer is stopped and cleared.
        if(isVisible() && getActivity() != null){

            // The null check keeps a second resume from scheduling a second timer.
            if (myTimer == null) {
                // Create the Handler object (on the main thread by default)
                myTimer = new Timer();
                // A Handler created without a Looper binds to the calling thread, here the main
                // thread. The Timer thread only posts run to it, because refreshZones starts an
                // AsyncTask and touches views. The first tick fires at once (delay 0), then every
                // 30 s.
                myHandler = new Handler();
                // Define the task for the thread
                // Schedules the task to be repeated every timeRequest milliseconds
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Post the task for execution
                        // on the main activity thread
                        myHandler.post(run);
                    }
                }, 0, timeRequest);
            }
        }else{

            if((myHandler != null)){
                myHandler.removeCallbacks(run);
            }

            if(myTimer != null){
                myTimer.cancel();
            }

            myHandler = null;
            myTimer = null;

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

        /**
         * getLastCameras
         * Retrieve data from server with latest cameras
         * @return ArrayList<VxCoreObject> All zones and cameras available
         * Parse JSON to extract zones and cameras information
         * -Create object of "no zone" zone listing all cameras that are not included in a zone
         * -poll checked or unchecked(not appearing) cameras in the zones
         * -Parse every single camera and manageable zone and add them to the returning array
         */
    public ArrayList<VxCoreObject> getLastCameras() {
        /**
         *  récupération des caméras et zones du serveur
         */

        String err;
        JSONParser parser = new JSONParser();
        // Blocking network call. It is only reached from doInBackground.
        JSONObject json = parser.getJSONFromAPI(ServeurInfo.getInstance().getUri(),ServeurInfo.getInstance().getConnectionKey(),"cameraslistarea",0,null);
        if (json!=null) err = parser.errorParse(json);
        else err = null;

        // Returns null on any of these: no response, a server error, or the fragment detached. The
        // error dialog is shown only while still attached.
        if (json == null || err !=null || getActivity() == null) {
            if (getActivity()!=null) {
                final String errorValue = err;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String display_text = null;
                        // getString needs an attached fragment. If detached by now, the text stays
                        // null.
                        if(getActivity()!=null)
                            if (errorValue != null)
                                display_text = getString(R.string.str_disconnected)
                                        + getString(R.string.str_error)
                                        + errorValue;
                            else
                                display_text = getString(R.string.str_disconnected);

                        // A RuntimeException while building or showing the dialog, for instance on
                        // a finishing activity, is only logged.
                        try{
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE
                            );
                            //inflate the custom alertdialog xml to everride default alert dialog gui
                            View dialogView = inflater.inflate(
                                    R.layout.dialog_error,
                                    (ViewGroup) getActivity().findViewById(R.id.layout_root)
                            );

                            ((TextView)dialogView.findViewById(R.id.title)).setText(R.string.error);
                            ((TextView)dialogView.findViewById(R.id.text_error)).setText(display_text);
                            alertDialogBuilder.setView(dialogView);

                            //Action cancel button
                            alertDialogBuilder.setCancelable(false);
                            // The dialog cannot be cancelled. OK finishes the activity, so a
                            // failed load always leaves the screen.
                            alertDialogBuilder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            getActivity().finish();
                                        }
                                    }
                            );

                            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }catch (RuntimeException e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            return null;

        }

        // Récupération des zones
        List<Areas> areaslist = parser.ZoneParse(json, getActivity());
        // The field shares this list object, so the "no area" zone added below also appears in it.
        // Filtering later reassigns only the local variable, so the field keeps every zone for
        // areaSelection.
        this.areaslist = areaslist;

        // Récupération des caméras
        List<Cameras> ownerlist = parser.CamerasParse(json);

        //// référencement de la caméra dans la zone adéquate

        // initialisation de la variable recevant les caméras n'appartenant à aucune zone
        List<Cameras> globallist = new ArrayList<Cameras>();

        // liste utilisée pour du traitement
        List<String> tempStr = new ArrayList<String>();

        ArrayList<VxCoreObject> allzones = null;

        try {
            if(areaslist != null) {
                for (int i=0; i<areaslist.size(); i++) {

                    // "camlist" liste les caméras par Id pour chaque zone
                    JSONArray camlist=areaslist.get(i).getCamList();

                    // "templist" reçoit les objets Cameras associés à la zone
                    List<Cameras> templist = new ArrayList<Cameras>();

                    // Parcourt la liste des caméras pour chaque zone
                    for (int j=0; j<camlist.length();j++) {

                        // A camera listed in several zones is added to each of them. Its id is
                        // then recorded in tempStr once per match.
                        for (int k=0; k<ownerlist.size(); k++) {

                            // ajoute la caméra si l'Id correspond dans la liste
                            if (camlist.getInt(j)==ownerlist.get(k).getId()) {
                                templist.add(ownerlist.get(k));
                                // Ajout de la camera à la liste des caméra appartenant directement à une zone.
                                tempStr.add(String.valueOf(ownerlist.get(k).getId()));
                            }

                        }
                    }
                    // affiche les caméras appartenant à la zone correspondante.
                    areaslist.get(i).setCamDisplayList(templist);
                }
            }

            // Liste les caméras ne comprise dans aucune zone
            if (ownerlist != null ) {
                for(int i=0; i<ownerlist.size(); i++) {
                    // Any camera whose id was not matched by any zone goes to the "no area" group.
                    if(tempStr.indexOf(String.valueOf(ownerlist.get(i).getId()))==-1)
                    {globallist.add(ownerlist.get(i));}
                }
            }

            // The "no area" zone is created only when at least one camera is unassigned.
            if (globallist.size() > 0) {
                //Création de la zone pour les caméras non associées
                Areas AreaNo = new Areas();

                if (areaslist != null) {
                    // Its id is the zone count. With 4 parsed zones it gets id 4, and this id is
                    // the key used in mapped_areas_list.
                    AreaNo.setId(areaslist.size());
                } else {
                    AreaNo.setId(0);
                    areaslist = new ArrayList<Areas>();
                    // No zone came from the server. noArea is never reset in this class, so list
                    // view stops inserting zone headers for the rest of the fragment's life.
                    noArea = true;
                }

                // The name is set only while attached. A detached load leaves the zone unnamed.
                if (getActivity() != null)
                    AreaNo.setName(getString(R.string.str_no_area));
                AreaNo.setCamDisplayList(globallist);

                areaslist.add(AreaNo);
            }

            if(areaslist == null)
                areaslist = new ArrayList<Areas>();

            // Hide cameras according to "mapped_areas_list"
            ArrayList<VxCoreObject> denis_list = new ArrayList<VxCoreObject>();

            //Loads the zone set in ServeurInfo map - if it exists.

            if(ServeurInfo.getInstance().get_visible_areas_list()!=null){
                // The selection lives in ServeurInfo, so it survives a new fragment instance. It
                // is matched back to zones by zone id, not by position.
                this.mapped_areas_list = ServeurInfo.getInstance().get_visible_areas_list();
                // The array holds one extra trailing slot that is reserved. A zone with no saved
                // entry stays false and is hidden.
                checked_arealist = new boolean[areaslist.size()+1];
                //Restores the checked state of each zone by its ID
                for (int i=0; i<areaslist.size(); i++) {
                    if(this.mapped_areas_list.containsKey(areaslist.get(i).getId())){
                        checked_arealist[i]=this.mapped_areas_list.get(areaslist.get(i).getId());
                    }
                }
                //if the last (reserved) entry is checked
                if(checked_arealist[checked_arealist.length-1]){
                    this.mapped_areas_list = null;
                    this.checked_arealist = null;
                    ServeurInfo.getInstance().set_visible_areas_list(this.mapped_areas_list);
                }
            }



			/**
             * Filtrage selon zones sélectionnées
			 */
            List<Areas> filtered_areaslist;
            // This filters by position in checked_arealist. The i < size check guards against an
            // array built for a longer zone list.
            if (checked_arealist != null) {
                if(areaslist != null) {
                    if (areaslist.size() > 0) {
                        filtered_areaslist = new ArrayList<Areas>();
                        for (int i = 0; i < checked_arealist.length-1; i++) {
                            if (checked_arealist[i] && i < areaslist.size()) {
                                filtered_areaslist.add(areaslist.get(i));
                            }
                        }
                        // Nothing selected: a toast explains it and an empty list is shown.
                        if (filtered_areaslist.size() < 1) {
                            task_set_message(getString(R.string.str_error_nothing_in_area));
                        }

                        areaslist = filtered_areaslist;
                    }
                }
            }


            /**
             * Reconstruction des objets zones/caméras
             */
            for (int i=0; i<areaslist.size(); i++) {
                //Add the zones are they are treated one by one
                if(isListView && !noArea){
                    // In list view each zone object comes before its cameras and acts as a header.
                    // This never happens in grid view or when noArea is set.
                    denis_list.add(areaslist.get(i));
                }
                for (int j=0; j<areaslist.get(i).getCamDisplayList().size(); j++ ) {
                    //Add cameras whichever the status is connected or not, depending on select mode
                    if (display_disconnected_cam) {
                        denis_list.add(areaslist.get(i).getCamDisplayList().get(j));
                    } else {
                        // Only cameras with getConnected() == 1 are kept unless
                        // display_disconnected_cam is on.
                        if (areaslist.get(i).getCamDisplayList().get(j).getConnected() == 1) {
                            denis_list.add(areaslist.get(i).getCamDisplayList().get(j));
                        }
                    }
                }

                //Remove last element if element is zone
                int last_index = denis_list.size() - 1;
                // A header with nothing after it is removed. Example: a zone whose cameras are all
                // disconnected leaves no row at all.
                if (last_index >= 0 && denis_list.get(last_index).isArea())
                    denis_list.remove(last_index);
            }

            allzones = denis_list;

            // The flattened list is also stored in ServeurInfo.
            ServeurInfo.getInstance().setVxlist(allzones);

        } catch (JSONException e) {
            // On JSONException allzones stays null, so the caller gets null and keeps the old
            // items.
            e.printStackTrace();
        }
        return allzones;

    }

    /**
     * refreshZones
     * Start a background refresh of the items
     */
    private void refreshZones() {
        // The empty argument selects the plain reload branch, which keeps the current layout
        // manager.
        new task_refresh_items().execute("");
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        Logger.e(false, "Fragment Camera", "onDestroy");

        // The same teardown runs in onStop, onDestroyView and onDestroy. The null checks and reset
        // let it run several times.
        if (myHandler!=null)
            myHandler.removeCallbacks(run);

        if (myTimer!=null)
            myTimer.cancel();

        myHandler = null;
        myTimer = null;
    }

    /**
     * task_last_items
     * AsncTask used to network event
     */
    private class task_last_items extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {
            // Runs off the main thread. Results are passed through _tmp_items.
            get_last_items();
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // Enables toggle() from now on.
            is_loading = false;


            init_view();
            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // The view is looked up again from selfView.
            txt_error_message = (TextView) selfView.findViewById(R.id.vxcore_version_error_message);
            txt_error_message.setSelected(true);

            if(ServeurInfo.getInstance().getApiVersion()!=null){
                if(ServeurInfo.getInstance().isApiVersion())
                    txt_error_message.setVisibility(View.GONE);
            }
            //Open alarm if it's notification triggered, while the screen is still attached
            if (notification_vxpush>0 && isAdded()) {
                // The alarm opens once. vxpush is set to -1 so later loads do not open it again.
                Logger.e(false, "Fragment Camera", "task_last_items - PUSH RAISED" );

                Intent intent = new Intent(selfView.getContext(), NavigationCameraActivity.class);
                Bundle bundle = new Bundle();

                bundle.putInt("camera", notification_camera);
                // "camera_connected" is forced to 1 without checking the camera list.
                bundle.putInt("camera_connected", 1);
                bundle.putInt("vxpush", notification_vxpush);
                bundle.putInt("vxalarmid", notification_vxalarmid);
                bundle.putString("vxalarmtime", notification_vxalarmtime);
                bundle.putString("vxalarmcamera", notification_vxalarmcamera);
                bundle.putString("vxalarmname", notification_vxalarmname);

                notification_vxpush=-1;
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * task_refresh_items
     * AsyncTask to refresh data
     */
    private class task_refresh_items extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {
            // The mode string only comes from toggle(). refreshZones passes "", which yields null.
            get_last_items();
            if(arg0[0].contains("gridview"))
                return "gridview";
            else if(arg0[0].contains("listview"))
                return "listview";
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // A non-null result means the layout mode changed. The items are replaced, and then
            // the layout manager is swapped.
            if (result!=null){
                if (mAreaRecyclerAdapter!=null && _tmp_items!=null){
                    // Clean the list before update
                    if ((mAreaRecyclerAdapter != null) && (mAreaRecyclerAdapter.getItems() != null)){
                        mAreaRecyclerAdapter.getItems().clear();
                    }
                    // complete the list
                    mAreaRecyclerAdapter.getItems().addAll(_tmp_items);
                    // delete any loading sign
                    mRefreshLayout.setRefreshing(false);
                }
                // isListView was already flipped by toggle() before this task ran, so the rebuilt
                // list already includes or omits the zone headers.
                if(result.contains("gridview")){
                    mAreaRecyclerAdapter.setGridView(!isListView);
                    mStaggeredLayoutManager.setSpanCount(spanCount);
                    mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
                    mAreaRecyclerAdapter.notifyDataSetChanged();
                }else if(result.contains("listview")){
                    mAreaRecyclerAdapter.setGridView(!isListView);
                    mRecyclerView.setLayoutManager(mLinerarLayoutManager);
                    mAreaRecyclerAdapter.notifyDataSetChanged();
                }

            }
            else{
                // When the fetch failed, _tmp_items is null and the old items stay on screen. The
                // refresh spinner is stopped either way.
                if (mAreaRecyclerAdapter!=null && _tmp_items!=null){
                    // Clean the list before update
                    if (mAreaRecyclerAdapter != null){
                        if (mAreaRecyclerAdapter.getItems() != null){
                            mAreaRecyclerAdapter.getItems().clear();
                            mAreaRecyclerAdapter.getItems().addAll(_tmp_items);
                        }else{
                            mAreaRecyclerAdapter.setItems(_tmp_items);
                        }
                        mAreaRecyclerAdapter.notifyDataSetChanged();
                    }
                    // delete loading sign
                    mRefreshLayout.setRefreshing(false);
                }

                // delete loading sign
                mRefreshLayout.setRefreshing(false);
            }

        }
    }

    /**
     * get the checkbox value and set it visible
     * @param item MenuItem : checkbox Item
     */
    public void display_disconnected_cam(MenuItem item){
        // Flips the checkbox and the flag together, then reloads so getLastCameras applies the new
        // rule.
        if(display_disconnected_cam){
            item.setChecked(false);
            display_disconnected_cam = false;
        }else{
            item.setChecked(true);
            display_disconnected_cam = true;
        }
        refreshZones();
    }

    /**
     * Filtering areas
     * Create box containing all searchable fields
     */
    public void areaSelection() {

        // Uses the unfiltered zone list from the last load. Nothing is shown if no load has
        // produced one yet.
        final List<Areas> areaslist = this.areaslist;
        AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogueView = inflater.inflate(R.layout.alert_dialog_listview_search, null);
        Switch alertSwitch = (Switch)  dialogueView.findViewById(R.id.alertsearch_selection);
        alertSwitch.setChecked(false);

        if (areaslist != null) {  // check if the zones list is not null

            // First opening: every zone is checked, the reserved last slot stays false, and the
            // switch is on.
            if (checked_arealist == null) {   // check if a surbperset has been set before

                // init varaible checked_arealist of length + 1 - last field is reserved for the "nozone" area
                checked_arealist = new boolean[areaslist.size() + 1];

                // set "zonelist[i] to "true"
                for (int j = 0; j < areaslist.size(); j++) {
                    checked_arealist[j] = true;
                }

                //Updates switch
                alertSwitch.setChecked(true);
            }
            // Areas added on the server since the selection was made get unselected slots.
            if (checked_arealist.length < areaslist.size() + 1)
                checked_arealist = Arrays.copyOf(checked_arealist, areaslist.size() + 1);

            List<KeyPairBoolData> listArray = new ArrayList<KeyPairBoolData>();

            // The switch is also on when every zone was already checked.
            int checked_count = 0;
            //Set true or false according to current status of checked_arealist
            for (int i = 0; i < areaslist.size(); i++) {
                KeyPairBoolData h = new KeyPairBoolData();
                // Affiche le nom de la zone
                h.setName(areaslist.get(i).getName());
                // Index de la zone
                h.setId(i);
                // Si la zone est cochée, on l'ajoute au arraylist des éléments sélectionnés
                h.setSelected(checked_arealist[i]);
                listArray.add(h);

                // récupère le nombre de zones cochées
                if (checked_arealist[i])
                    checked_count++;
            }

            //if all areas are checked
            if (checked_count == areaslist.size()) {
                alertSwitch.setChecked(true);
            }

            // init of a variable recieving a backup value of all zones being checked
            final boolean[] previous_checked_arealist = checked_arealist.clone();
            ListView listView = (ListView) dialogueView.findViewById(R.id.alertSearchListView);
            final FilterAdapter adapter = new FilterAdapter(getActivity().getApplicationContext(), listArray);
            listView.setAdapter(adapter);
            EditText searchField = (EditText) dialogueView.findViewById(R.id.alertSearchEditText);

            searchField.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Narrows the list shown in the dialog by the typed text.
                    adapter.getFilter().filter(s.toString());
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Case when the switch is checked/unchecked
            alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch checks or clears every entry in the adapter.
                    if (isChecked) {
                        adapter.selectAll(true);
                    } else {
                        adapter.selectAll(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            // Boucton de la fenêtre pop-up Annuler ou OK
            alertDialogueBuilder.setView(dialogueView);
            alertDialogueBuilder.setCancelable(true).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The rows match the zone list the dialog opened with; a refresh while
                            // it was open may have replaced that list and this array, so the array
                            // is rebuilt for the dialog's list.
                            checked_arealist = new boolean[areaslist.size() + 1];

                            //if null create new one
                            if (mapped_areas_list==null) {
                                // ArrayMap is keyed by zone id. getLastCameras maps ids back to
                                // positions on the next load.
                                mapped_areas_list = new ArrayMap<Integer, Boolean>();
                            }

                            //empty list
                            if (mapped_areas_list.size()>0) {
                                mapped_areas_list.clear();
                            }

                            List<KeyPairBoolData> resultlist= adapter.getSelectedArrayList();

                            // Entry i of the adapter's result is matched to zone i and to
                            // checked_arealist[i].
                            for (int i=0; i<areaslist.size(); i++) {
                                if (resultlist.get(i).isSelected()) {
                                    Logger.e(false, "Fragment Camera", "selected : " + resultlist.get(i).getName() );
                                    checked_arealist[i] = true;
                                } else {
                                    checked_arealist[i] = false;
                                }
                                //Map added to parameters
                                mapped_areas_list.put(areaslist.get(i).getId(),checked_arealist[i]);
                            }

                            //if the last (reserved) entry is checked, Set mapped and checked to null
                            if (checked_arealist[checked_arealist.length-1]) {
                                // The reserved slot clears the filter, and null is saved so every
                                // zone shows.
                                mapped_areas_list = null;
                                checked_arealist = null;

                            }

                            // Saved to ServeurInfo so the next getLastCameras restores it. A null
                            // value removes the filter.
                            ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);

                            // Reloads so the new filter is applied.
                            refreshZones();
                        }

                    });

            alertDialogueBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Cancel restores the copy taken before the dialog opened.
                            checked_arealist = previous_checked_arealist.clone();

                        }
                    });
            android.app.AlertDialog dialog = alertDialogueBuilder.create();

            dialog.show();
            // getButton returns null until the dialog is shown, so the colors are set after
            // show().
            dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        }
    }

    /**
     * task_set_message
     * @param display_text String : text content
     */
    private void task_set_message(final String display_text) {
        // Called from getLastCameras on a background thread, so the toast is posted to the UI
        // thread. Nothing is shown once detached.
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Change the look of the view
     */
    public void toggle(Menu menu) {

        MenuItem toggleItem = menu.findItem(R.id.action_toggle);
        // Ignored until the first load finishes. The flag is flipped before the task starts
        // because getLastCameras reads isListView to decide on zone headers.
        if (!is_loading){

            if(isListView){
                toggleItem.setIcon(R.drawable.icon_grid);
                isListView = false;

                new task_refresh_items().execute("gridview");

            }else{
                toggleItem.setIcon(R.drawable.icon_list);
                isListView = true;

                new task_refresh_items().execute( "listview");
            }
        }
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.e(false, "Fragment Camera", "onStop");


        if(myHandler!=null){
            myHandler.removeCallbacks(run);
        }
        if(myTimer!=null)
            myTimer.cancel();

        myHandler = null;
        myTimer = null;

    }

    /**
     * onDestroyView
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.e(false, "Fragment Camera", "onDestroyView");

        if(myHandler!=null){
            myHandler.removeCallbacks(run);
        }
        if(myTimer!=null)
            myTimer.cancel();

        myHandler = null;
        myTimer = null;
    }
}
