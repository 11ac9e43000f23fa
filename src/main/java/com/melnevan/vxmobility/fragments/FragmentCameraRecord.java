/*
 * Shows the cameras returned by the server's "cameraslistarea" request, grouped by area, as a
 * staggered grid or a linear list, and opens a RecordFragment for the tapped camera.
 * onActivityCreated starts an AsyncTask: its background step fetches and flattens the data through
 * getLastCamerasRecord, and its main-thread step builds the adapter through init_cameras_record.
 * Later reloads come from swipe-to-refresh, a 30-second Timer that posts to a Handler, the layout
 * toggle and the area filter dialog, and each of them goes through refreshCamerasRecord. The area
 * filter lives in checked_arealist and mapped_areas_list and is mirrored in the ServeurInfo
 * singleton, so it lasts across reloads. The timer is created in onCreateView, restarted in
 * onResume and cancelled in onActivityResult and onDestroy.
 */
package com.melnevan.vxmobility.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.fragments.display.record.adapters.CamerasRecordRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.FilterAdapter;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.KeyPairBoolData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCameraRecord extends Fragment {

    // -------------------------------------------------------
    private View self_view;
    /**
     * Spinner shown from onActivityCreated until the first load's onPostExecute hides it.
     */
    private ProgressBar progress_bar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLinerarLayoutManager;
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private CamerasRecordRecyclerAdapter mCamerasRecordsRecyclerAdapter;

    // -------------------------------------------------------
    private Menu menu;
    /**
     * True for linear list mode, false for grid mode; it also decides whether area objects are
     * placed as headers in the flattened item list.
     */
    private boolean isListView;

    // -------------------------------------------------------
    private boolean noArea = false;
    /**
     * One visibility flag per area, in the order of the area list, plus one trailing slot, so its
     * length is the area count plus one; null means no filter is active and every area is shown.
     */
    private boolean[] checked_arealist = null;

    /**
     * Same list object as the parsed zone_list, so the extra area for unassigned cameras, once
     * appended, also appears here; it stays null when the server returned no areas.
     */
    private List<Areas> areaslist;
    /**
     * Handoff from the background load to init_cameras_record, which reads it on the main thread.
     */
    private ArrayList<VxCoreObject> _tmp_items;

    /**
     * Area id to visible flag, the form of the filter that is stored in ServeurInfo; null means no
     * filter.
     */
    private Map<Integer, Boolean> mapped_areas_list = null;
    /**
     * Stays true until the first load finishes; toggle ignores taps while it is true.
     */
    private boolean is_loading = true;

    /**
     * Column count for the staggered grid, chosen from the screen diagonal in onCreateView.
     */
    private int spanCount = 2;

    // -------------------------------------------------------
    // Rafraichissement periodique de la liste dans un timer
    // -------------------------------------------------------
    private Handler myHandler = null;
    private Timer myTimer = null;
    /**
     * Thirty seconds, in milliseconds; used both as the first delay and as the period of the
     * refresh timer.
     */
    private final int timeRequest = 30*1000;
    /**
     * Posted to myHandler by the timer, so the refresh runs on the thread that owns the handler
     * rather than on the Timer's own thread.
     */
    final Runnable run = new Runnable() {
        @Override
        public void run() {
            refreshCamerasRecord();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only creates the timer and handler once per fragment instance; onResume replaces the
        // timer with a scheduled one.
        if (myTimer == null) {
            myTimer = new Timer();
            myHandler = new Handler();
        }

        this.isListView = false;

        // Diagonal in inches from pixels divided by dpi on each axis; for example 1080 px at 400
        // xdpi gives 2.7, 2340 px at 400 ydpi gives 5.85, and sqrt(2.7² + 5.85²) is about 6.44,
        // which is above 6.0 and so gives 3 columns.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if (screenInches > 6.0) {
            spanCount = 3;
        } else {
            spanCount = 2;
        }

        self_view = inflater.inflate(
                R.layout.detail_fragment_cameras_records, container, false);

        return self_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Permet au menu d'etre visible
        setHasOptionsMenu(true);

        // Views are looked up here rather than in onCreateView, so every member that touches them
        // depends on this having run.
        mRecyclerView = (RecyclerView) self_view.findViewById(R.id.recycler_cameras_records);
        mRefreshLayout = (SwipeRefreshLayout) self_view.findViewById(R.id.swipeRefreshLayout_cameras_records);

        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // Built with one column; the real span count is applied where grid mode is set.
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, 1);


        if (!isListView) {
            mStaggeredLayoutManager.setSpanCount(this.spanCount);
            mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
        }
        else {
            mRecyclerView.setLayoutManager(mLinerarLayoutManager);
        }

        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);

        // A pull-to-refresh reloads on the main thread; refreshCamerasRecord stops the spinner on
        // every path.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCamerasRecord();
            }
        });

        // The first load runs in the background while this spinner is shown; onPostExecute hides
        // it and clears is_loading.
        this.progress_bar = (ProgressBar) self_view.findViewById(R.id.marker_progress_cameras_records);
        this.progress_bar.setVisibility(ProgressBar.VISIBLE);
        is_loading =  true;

        // The string argument is not read by doInBackground.
        new task_cameras_record().execute("test");
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment is hidden or detached, periodic refresh stops completely and both
        // objects are dropped.
        if (!isVisible() || getActivity() == null) {

            if (this.myHandler != null) {
                this.myHandler.removeCallbacks(run);
            }
            if (this.myTimer != null) {
                    this.myTimer.cancel();
            }
            this.myHandler = null;
            this.myTimer = null;

            return;
        }

        // The handler may have been nulled by onActivityResult or by a hidden resume, so it is
        // rebuilt before the timer posts to it.
        if (this.myHandler == null) {
            this.myHandler = new Handler();
        }
        // Cancels any previous timer so that repeated resumes never leave two schedules running.
        if (this.myTimer != null) {
            this.myTimer.cancel();
        }
        this.myTimer = new Timer();

        // First run after 30 seconds, then every 30 seconds; the task only posts run to the
        // handler.
        this.myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                myHandler.post(run);
            }
        }, this.timeRequest, this.timeRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Called from the AsyncTask's background thread; its only output is _tmp_items.
     */
    private void get_last_cameras_record() {
        _tmp_items = getLastCamerasRecord();
    }

    /**
     * Builds a new adapter from _tmp_items and wires clicks; it does nothing when the load failed
     * and left _tmp_items null, and it returns 1 either way.
     */
    private int init_cameras_record() {

        if (_tmp_items != null) {

            // Captured by the click listener so that positions index into the list the adapter was
            // built with; refreshCamerasRecord later replaces that list's contents in place
            // through getItems.
            final ArrayList<VxCoreObject> items = _tmp_items;
            // specify an adapter
            mCamerasRecordsRecyclerAdapter = new CamerasRecordRecyclerAdapter(getActivity(), items);
            mCamerasRecordsRecyclerAdapter.setGridView(!this.isListView);
            mRecyclerView.setAdapter(mCamerasRecordsRecyclerAdapter);

            // A tap casts the item to Cameras, so it depends on the tapped position holding a
            // camera rather than an area header.
            CamerasRecordRecyclerAdapter.OnItemClickListener OnClickListener = new CamerasRecordRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    RecordFragment recordFragment = new RecordFragment();
                    Bundle bundle = new Bundle();
                    // The arguments are the camera id and name, autoplay 0, today's date as
                    // yyyyMMdd and the time two minutes ago as HHmmss.
                    bundle.putInt("camera", ((Cameras) items.get(position)).getId());
                    bundle.putInt("autoplay", 0);
                    bundle.putString("camera_name", ((Cameras) items.get(position)).getName());

                    // Récupérer la date du jour et la passer à la fonction
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());
                    bundle.putString("record_date", currentDateandTime);

                    // Récupérer l'heure courante moins deux minutes puis reformater pour la passer à la fonction
                    Calendar calendar = Calendar.getInstance();
                    // For example a tap at 14:30:15 gives record_time "142815"; the date is
                    // formatted separately from the current time, so just after midnight the time
                    // points to the previous day while the date does not.
                    Date date = new Date();
                    calendar.setTime(date);
                    calendar.add(Calendar.MINUTE, -2);
                    date = calendar.getTime();
                    SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
                    currentDateandTime = sdft.format(date);
                    bundle.putString("record_time", currentDateandTime);

                    // The record screen replaces the shared container and is put on the back
                    // stack, so Back returns to this list.
                    recordFragment.setArguments(bundle);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container, recordFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            };
            mCamerasRecordsRecyclerAdapter.setOnItemClickListener(OnClickListener);

            return 1;
        }

        return 1;
    }

    /**
     * Runs both on the AsyncTask thread and on the main thread; it returns null on any failure and
     * otherwise returns cameras and, in list mode, area headers, flattened in area order.
     */
    private ArrayList<VxCoreObject> getLastCamerasRecord() {

        String _errorValue = null;

        // A blocking request to the server URI with the connection key, whose JSON holds both the
        // areas and the cameras.
        JSONParser parser = new JSONParser();
        JSONObject jsonCameras = parser.getJSONFromAPI(
                ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(),
                "cameraslistarea", 0, null);

        Logger.e(false, "Fragment Record", "getLastCamerasRecord");

        // An error is read from the payload only when a payload arrived; a null payload is handled
        // as a failure below.
        if (jsonCameras != null) {
            _errorValue = parser.errorParse(jsonCameras);
        }

        // A detached fragment is treated as a failure too, because the parsing below needs
        // getActivity and getString.
        if (jsonCameras == null || _errorValue != null || getActivity() == null) {
            // La requete a echoue : affiche l'erreur puis ferme l'activite
            Logger.e(false, "CAMERA RECORD", "Disconnected message :: jsonCameras !=null \t\t" + (jsonCameras!=null));
            Logger.e(false, "CAMERA RECORD", "Disconnected message :: this.getActivity !=null \t" + (getActivity() != null));
            Logger.e(false, "CAMERA RECORD", "Disconnected message :: _errorValue ==null \t\t" + (_errorValue == null));

            // With no activity the failure is silent and only null is returned.
            if (getActivity() != null) {
                // Copied into a final local so the UI-thread runnable can read it.
                final String errorValue = _errorValue;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        String message = null;

                        // The fragment can detach between the post and the run; no dialog is
                        // shown then.
                        if (getActivity() == null) {
                            return;
                        }
                        // The message is the disconnected text, followed by the error label and
                        // the server's error when one was parsed.
                        if (errorValue != null) {
                            message = getString(R.string.str_disconnected)
                                    + getString(R.string.str_error) + errorValue;
                        } else {
                            message = getString(R.string.str_disconnected);
                        }

                        // A modal error dialog with no cancel; its only button finishes the
                        // hosting activity, so a failed request ends the screen.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        View alertView1 = inflater.inflate(R.layout.dialog_error,
                                (ViewGroup) getActivity().findViewById(R.id.layout_root));

                        TextView titleAlert = (TextView) alertView1.findViewById(R.id.title);
                        titleAlert.setText(R.string.error);
                        TextView errorText = (TextView) alertView1.findViewById(R.id.text_error);
                        errorText.setText(message);

                        alertBuilder.setView(alertView1);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });
                        AlertDialog alertDialog = alertBuilder.create();
                        alertDialog.show();
                    }
                });
            }
            // Null tells refreshCamerasRecord to keep the current items, and makes
            // init_cameras_record do nothing.
            return null;
        } else {
            // Contient les areas
            List<Areas> zone_list = parser.ZoneParse(jsonCameras, getActivity());
            // Stores the parsed list reference, which areaSelection later uses to build its rows.
            this.areaslist = zone_list;

            // Contient les cameras
            List<Cameras> cameras_list = parser.CamerasParse(jsonCameras);
            // Cameras that no area references; they are shown under one extra area appended at the
            // end.
            List<Cameras> cameras_menu_no_area_list = new ArrayList<>();


            // Ids of every camera that at least one area references, kept as strings; a camera in
            // two areas is added twice, which indexOf below still handles.
            List<String> mapped_id_camera = new ArrayList<>();


            // Only getInt on the areas' camera id arrays throws JSONException here; on that error
            // a toast is shown and null is returned.
            try {
                // Gestion des zones
                if (zone_list != null) {
                    // For each area, its camera id array is matched against all parsed cameras, so
                    // the cost is areas times ids times cameras.
                    for (int i = 0; i < zone_list.size(); i++) {

                        // Obtient la liste des cameras dans cette zone
                        JSONArray zone_cameras_list = zone_list.get(i).getCamList();
                        List<Cameras> current_area_cameras = new ArrayList<>(); // liste des cameras dans l'area

                        // Fait la liaison avec la liste de cameras
                        for (int j = 0; j < zone_cameras_list.length(); j++) {
                            for (int k = 0; k < cameras_list.size(); k++) {
                                // Ids that match no parsed camera are skipped without any error.
                                if (zone_cameras_list.getInt(j) == cameras_list.get(k).getId()) {
                                    current_area_cameras.add(cameras_list.get(k));
                                    // Garde une liste des cameras associée à des aires
                                    mapped_id_camera.add(String.valueOf(cameras_list.get(k).getId()));
                                }
                            }
                        }

                        // Assigne la liste des cameras à l'aire
                        zone_list.get(i).setCamDisplayList(current_area_cameras);
                    }
                }

                // Recupere la liste des cameras sans area et dans une nouvelle liste
                if (cameras_list != null) {
                    for (int i = 0; i < cameras_list.size(); i++) {
                        // indexOf gives -1 only for cameras that no area references.
                        int idx = mapped_id_camera.indexOf(String.valueOf(cameras_list.get(i).getId()));
                        if (idx == -1) {
                            cameras_menu_no_area_list.add(cameras_list.get(i));
                        }
                    }
                }
                else {
                    // Replaces a null camera list with an empty one so the code below never sees
                    // null.
                    cameras_list = new ArrayList<>();
                }


                // The extra area only exists when some camera has no area.
                if (cameras_menu_no_area_list.size() > 0) {

                    // Garde les camera sans area dans une nouvelle liste dans une "fausse Area"
                    Areas fake_zone = new Areas();

                    // Its id is the count of real areas, for example 3 when areas 0 to 2 exist, so
                    // it follows them in position.
                    if (zone_list != null) { // Si une liste d'area existe
                        fake_zone.setId(zone_list.size());
                    }
                    else { // Si aucune area cree une liste d'area

                        // With no areas from the server at all, the extra area becomes the only
                        // one, and noArea stops area headers from being added in list mode.
                        fake_zone.setId(0);
                        zone_list = new ArrayList<>();

                        noArea = true;
                    }

                    // The name is left unset when the fragment has detached.
                    if (this.getActivity() != null) {
                        fake_zone.setName(this.getString(R.string.str_no_area));
                    }
                    fake_zone.setCamDisplayList(cameras_menu_no_area_list);  // on affecte la liste des cameras correspond a cette zone

                    zone_list.add(fake_zone);
                }
                else {
                    // Keeps zone_list non-null for the filter and flattening steps below.
                    if (zone_list == null) {
                        zone_list = new ArrayList<>();
                    }
                }


                List<Areas> area_select;
                ArrayList<VxCoreObject> final_list = new ArrayList<>();

                // Gestion filtre areas
                if (checked_arealist == null && ServeurInfo.getInstance().get_visible_areas_list() != null) {

                    // Seeds the filter from ServeurInfo only when this fragment has none yet, so a
                    // choice made earlier is applied after the fragment is recreated.
                    mapped_areas_list = ServeurInfo.getInstance().get_visible_areas_list();
                    // Areas missing from the stored map stay false, so they are hidden; for
                    // example ids 5, 7, 9 with map {5: true, 9: false} give [true, false, false,
                    // false] and only area 5 is shown.
                    checked_arealist = new boolean[zone_list.size() + 1];

                    for (int i = 0; i < zone_list.size(); i++) {
                        if (mapped_areas_list.containsKey(zone_list.get(i).getId())) {
                            checked_arealist[i] = mapped_areas_list.get(zone_list.get(i).getId());
                        }
                    }
                    // A true trailing slot clears the filter both here and in ServeurInfo.
                    if (checked_arealist[checked_arealist.length - 1]) {
                        mapped_areas_list = null;
                        checked_arealist = null;
                        ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                    }
                }
                // The filter matches positions, not ids: slot i keeps the i-th area of the current
                // list, and the loop also stops at the list size when the array is longer.
                if (checked_arealist != null) {

                    area_select = new ArrayList<>();

                    for (int i = 0; i < checked_arealist.length - 1 && i < zone_list.size(); i++) {
                        if (checked_arealist[i]) {
                            area_select.add(zone_list.get(i));
                        }
                    }

                    // When no area is selected, a toast explains why the list is empty; the empty
                    // list is still returned.
                    if (area_select.size() < 1) {
                        task_set_message(getString(R.string.str_error_nothing_in_area));
                    }
                    zone_list = area_select;
                }

                // Flattening: in list mode, and when real areas exist, each area object is placed
                // before its cameras to act as a header; in grid mode only cameras are added.
                for (int i = 0; i < zone_list.size(); i++) {

                    if (this.isListView && !noArea) {
                        final_list.add(zone_list.get(i));
                    }

                    for (int j = 0; j < zone_list.get(i).getCamDisplayList().size(); j++) {
                        final_list.add(zone_list.get(i).getCamDisplayList().get(j)); // Adapter la liste aux VxCoreObject
                    }
                }

                // The flattened list is also published to the ServeurInfo singleton for use
                // outside this fragment.
                ServeurInfo.getInstance().setVxlist(final_list);

                return final_list;
            }

            catch (JSONException e) {
                // The toast is posted to the UI thread, so it works from the background load as
                // well.
                e.printStackTrace();
                task_set_message(getString(R.string.str_error) + e.getMessage());
            }
        }

        return null;
    }


    /**
     * Returns 1 when items arrived and 0 on failure; on failure the adapter keeps its old items.
     * It runs on the calling thread and blocks on the network request.
     */
    private int refreshCamerasRecord() {

        ArrayList<VxCoreObject> items = getLastCamerasRecord();
        // When the first background load failed, no adapter exists yet, so the first successful
        // refresh builds one.
        if (items != null && mCamerasRecordsRecyclerAdapter == null)
        {
            _tmp_items = items;
            init_cameras_record();

            mRefreshLayout.setRefreshing(false);

            return 1;
        }
        if (items != null)
        {
            // Updates the adapter's own list in place, which is also the list captured by the
            // click listener, so taps keep matching positions.
            mCamerasRecordsRecyclerAdapter.getItems().clear();
            mCamerasRecordsRecyclerAdapter.getItems().addAll(items);
            mCamerasRecordsRecyclerAdapter.notifyDataSetChanged();

            mRefreshLayout.setRefreshing(false);

            return 1;
        }

        // Reached only when the load failed; any failure dialog is posted by getLastCamerasRecord.
        mRefreshLayout.setRefreshing(false);

        return 0;
    }


    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {

        super.onCreateOptionsMenu(m, inflater);

        // The menu object is kept because toggle changes the icon of its toggle item.
        inflater.inflate(R.menu.menu_alarmes, m);
        this.menu = m;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handles only the layout toggle and the area filter; other items go to the default
        // handling.
        if (id == R.id.action_toggle) {
            toggle();
            return true;
        } else if (id == R.id.action_display_area) {
            areaSelection();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Change le layout
     */
    private void toggle() {
        // Depends on onCreateOptionsMenu having stored the menu.
        MenuItem item = menu.findItem(R.id.action_toggle);

        // Ignored until the first load finishes, because the adapter may not exist yet.
        if (!this.is_loading) {
            if (isListView) {
                isListView = false;
                item.setIcon(R.drawable.icon_grid);

                // The data is reloaded first because the item list depends on the mode: area
                // headers are present only in list mode.
                refreshCamerasRecord();

                // Tells the adapter which layout to use before the layout manager is switched and
                // the views are rebound.
                mCamerasRecordsRecyclerAdapter.setGridView(!this.isListView);
                mStaggeredLayoutManager.setSpanCount(this.spanCount);
                mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
                mCamerasRecordsRecyclerAdapter.notifyDataSetChanged();

            } else {
                isListView = true;
                item.setIcon(R.drawable.icon_list);

                refreshCamerasRecord();

                mCamerasRecordsRecyclerAdapter.setGridView(!this.isListView);
                mRecyclerView.setLayoutManager(mLinerarLayoutManager);
                mCamerasRecordsRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    // Gestion de la selection des areas
    private void areaSelection() {
        // Captured for the dialog's OK handler, so the rows keep matching the list they were built
        // from.
        List<Areas> areas = this.areaslist;


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.alert_dialog_listview_search, null);

        // The switch selects or clears every row at once.
        Switch select_area_switch = (Switch) convertView.findViewById(R.id.alertsearch_selection);
        select_area_switch.setChecked(false);

        if (areas != null) {
            // With no filter yet, every area starts selected and the switch starts on.
            if (this.checked_arealist == null) {

                // One flag per area plus the trailing slot, as in getLastCamerasRecord.
                this.checked_arealist = new boolean[areas.size() + 1];

                for (int i = 0; i < areas.size(); i++) {
                    this.checked_arealist[i] = true;
                }
                select_area_switch.setChecked(true);
            }
            // Areas added on the server since the selection was made get unselected slots.
            if (this.checked_arealist.length < areas.size() + 1)
                this.checked_arealist = Arrays.copyOf(this.checked_arealist, areas.size() + 1);

            // Each row's id is the area's position, not its server id, so that it matches
            // checked_arealist indexes.
            List<KeyPairBoolData> list_keypair = new ArrayList<>();
            KeyPairBoolData holder;
            int j = 0;

            for (int i = 0; i < areas.size(); i++) {
                holder = new KeyPairBoolData();
                holder.setName(areas.get(i).getName());
                holder.setId(i);
                holder.setSelected(this.checked_arealist[i]);
                list_keypair.add(holder);

                // Counts the selected rows so the switch shows as on when every area is selected.
                if (this.checked_arealist[i]) {
                    j++;
                }
            }

            if (j == areas.size()) {
                select_area_switch.setChecked(true);
            }

            // The adapter supports text filtering and select-all, and it reports the row
            // selections back to the OK handler.
            final FilterAdapter adapter = new FilterAdapter(getActivity().getApplicationContext(), list_keypair);
            // Snapshot taken before the dialog opens, so Cancel can undo any change made to
            // checked_arealist.
            final boolean[] previous_checked_arealist = this.checked_arealist.clone();

            ListView list_view = (ListView) convertView.findViewById(R.id.alertSearchListView);
            list_view.setAdapter(adapter);

            // Each keystroke filters the visible rows by the typed text.
            EditText alertSearchEditText = (EditText) convertView.findViewById(R.id.alertSearchEditText);

            alertSearchEditText
                    .addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence cs, int arg1,
                                                  int arg2, int arg3) {
                            adapter.getFilter().filter(cs.toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence arg0,
                                                      int arg1, int arg2, int arg3) {

                        }

                        @Override
                        public void afterTextChanged(Editable arg0) {
                        }
                    });

            select_area_switch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {
                            // Changes only the adapter's selection; nothing is saved until OK is
                            // pressed.
                            if (isChecked) {
                                adapter.selectAll(true);
                            } else {
                                adapter.selectAll(false);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });

            alertDialogBuilder.setView(convertView);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {

                            Logger.e(false, "Fragment Camera", "builder positive button");

                            // The rows match the area list the dialog opened with; a refresh while
                            // it was open may have replaced that list and this array.
                            List<Areas> categories = areas;
                            // Rebuilt from scratch with the trailing slot left false; each row's
                            // selection fills the slot of the same index.
                            checked_arealist = new boolean[categories.size() + 1];
                            // The map is reused and cleared rather than replaced when it already
                            // exists.
                            if (mapped_areas_list == null) {
                                mapped_areas_list = new ArrayMap<>();
                            }
                            if (mapped_areas_list.size() > 0) {
                                mapped_areas_list.clear();
                            }

                            // Read by position, so it depends on the adapter returning one entry
                            // per area, in area order.
                            List<KeyPairBoolData> listArray = adapter.getSelectedArrayList();

                            for (int i = 0; i < categories.size(); i++) {
                                if (listArray.get(i).isSelected()) {
                                    checked_arealist[i] = true;
                                } else {
                                    checked_arealist[i] = false;
                                }
                                // Stores the choice under the server area id, which is the form
                                // that getLastCamerasRecord reads when a new fragment starts.
                                mapped_areas_list.put(categories.get(i).getId(), checked_arealist[i]);
                            }

                            // A true trailing slot would mean no filter at all; then null is
                            // saved.
                            if (checked_arealist[checked_arealist.length - 1]) {
                                mapped_areas_list = null;
                                checked_arealist = null;
                            }

                            // Saves the choice to the singleton before reloading, so the filter
                            // survives this fragment.
                            ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);

                            // actualise suite au changement la vue
                            refreshCamerasRecord();
                        }
                    }
            );

            // Cancel restores the snapshot; closing the dialog in any other way keeps
            // checked_arealist as it is.
            alertDialogBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            checked_arealist = previous_checked_arealist.clone();
                        }
                    }
            );

            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
        }
    }

    /**
     * Shows a long toast on the UI thread so it can be called from a background thread; it does
     * nothing when the fragment is detached.
     */
    private void task_set_message(final String display_text) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast appLaunchToast = Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG);
                    appLaunchToast.show();
                }
            });
        }
    }

    /**
     * Coming back from a started activity stops periodic refresh; the next onResume restarts it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (myHandler != null) {
            myHandler.removeCallbacks(run);
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;
    }


    /**
     * Runs the first load: the network and parsing work happen off the main thread, and the
     * adapter is built on the main thread afterwards.
     */
    private class task_cameras_record extends AsyncTask<String, Integer, String> {
        // Do the long-running work in here
        @Override
        protected String doInBackground(String... params) {
            get_last_cameras_record();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread; when the load failed and _tmp_items is null, no adapter is
            // built and the spinner is still hidden.
            init_cameras_record();

            progress_bar.setVisibility(ProgressBar.GONE);
            mRecyclerView.setVisibility(RecyclerView.VISIBLE);
            // Only from this point on does toggle react.
            is_loading = false;
        }
    }


    /**
     * Stops the timer and drops the pending handler callbacks so no refresh runs after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (myHandler != null) {
            myHandler.removeCallbacks(run);
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
        myHandler = null;
        myTimer = null;
    }
}
