/*
 * Shows a server's alarms grouped by area, optionally only those tied to one camera, in a recycler
 * that switches between a staggered grid and a linear list. The first load runs in a background
 * task that fetches "alarmslistarea", sorts alarms into their areas plus a synthetic no-area
 * group, and applies the area filter held in checked_arealist and mirrored in ServeurInfo; the
 * task's completion builds the adapter. After that, swipe-to-refresh, the 30-second timer, the
 * layout toggle and the area dialog all go through refreshAlarms, which refetches and swaps the
 * adapter's items in place. The timer and its Handler start in onResume or when the fragment
 * becomes visible, and stop when it is hidden, stopped, destroyed or gets an activity result.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.alarmsareas.AlarmsRecyclerAdapter;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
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

public class FragmentAlarmes extends Fragment {
    private View selfView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private StaggeredGridLayoutManager mStaggeredLayoutManager;
    private LinearLayoutManager mLinerarLayoutManager;
    private AlarmsRecyclerAdapter mAlarmsRecyclerAdapter;

    /**
     * True selects the staggered grid and false the linear list; in list mode area objects are
     * also inserted as items ahead of their alarms.
     */
    private boolean isListView;
    /**
     * Set once the server returned no areas and a synthetic no-area group had to be built; from
     * then on no area items are inserted. Nothing here resets it.
     */
    private boolean noArea = false;
    /**
     * One slot per area in area-list order plus an extra last slot; null means no filter. Whenever
     * the code finds the last slot true, it drops the filter.
     */
    private boolean[] checked_arealist = null;
    /**
     * Stays true until the first background load completes; toggle ignores taps while it is set.
     */
    private boolean is_loading = true;
    /**
     * Handoff from doInBackground to onPostExecute, since the task returns null instead of the
     * list.
     */
    private ArrayList<VxCoreObject> _tmp_items;
    /**
     * Area id to visibility, stored in ServeurInfo so that a new instance of this fragment can
     * restore the selection by id.
     */
    private Map<Integer, Boolean> mapped_areas_list = null;
    /**
     * The area list from the latest fetch, read by the area dialog; each fetch replaces it.
     */
    private List<Areas> areaslist;
    private Menu menu;
    private TextView txt_error_message = null;
    private ProgressBar progress_bar;
    /**
     * -1 shows every alarm; any other value keeps only alarms whose associated camera matches this
     * number.
     */
    private int selected_camera = -1;
    private int spanCount = 2;

    /**
     * The timer fires on its own thread and posts run to this Handler, so refreshAlarms executes
     * on the thread that created the Handler. timeRequest is the period in milliseconds.
     */
    private Handler myHandler = null;
    private Timer myTimer = null;
    private final int timeRequest = 30000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller passes a camera number to restrict the list to that camera.
        if (getArguments() != null) {
            selected_camera = getArguments().getInt("camera");
        }

        // Only builds a Handler when no timer exists; onResume replaces it when it starts the
        // timer.
        if (myTimer == null) {
            myHandler = new Handler();
        }

        isListView = true;
        // Use three grid columns on screens with a diagonal larger than 6 inches
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: 1080 by 1920 pixels at 400 dpi on both axes gives 2.7 by 4.8 inches, a diagonal
        // of about 5.5, so two columns are used.
        double widthInches = metrics.widthPixels / metrics.xdpi;
        double heightInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        if (diagonalInches > 6)
            spanCount = 3;
        else
            spanCount = 2;

        // Kept so that onActivityCreated and the task's onPostExecute can look up child views
        // after this returns.
        selfView = inflater.inflate(R.layout.detail_fragment_alarmes, container, false);
        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for onCreateOptionsMenu to run; toggle relies on the menu field set there.
        setHasOptionsMenu(true);

        mRecyclerView = selfView.findViewById(R.id.recycler_alarmes);
        mRefreshLayout = selfView.findViewById(R.id.swipeRefreshLayout_alarms);
        txt_error_message = selfView.findViewById(R.id.vxcore_version_error_message);
        progress_bar = selfView.findViewById(R.id.marker_progress);
        mLinerarLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // Starts with one vertical span, and the span count is raised to spanCount just below.
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, 1);
        txt_error_message.setSelected(true);

        // The version message stays visible unless the server's API version is known and
        // isApiVersion accepts it.
        if (ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion())
            txt_error_message.setVisibility(View.GONE);

        if (isListView)
            mStaggeredLayoutManager.setSpanCount(spanCount);
        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAlarms();
            }
        });

        // The progress bar stays up until the task's onPostExecute hides it.
        progress_bar.setVisibility(View.VISIBLE);
        is_loading = true;
        // The string argument is ignored by doInBackground.
        new task_alarmlog().execute("test");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts only when none is running, so a visibility callback that already created a timer
        // is not doubled. The zero delay makes a refresh run at once on resume, besides the
        // initial task.
        if (myTimer == null) {
            myTimer = new Timer();
            myHandler = new Handler();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    myHandler.post(run);
                }
            }, 0, timeRequest);
        }
    }

    private class task_alarmlog extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... param) {
            // Network work runs off the main thread here, and only the field carries the result
            // back.
            get_last_alarms();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // If the fetch failed, initAlarms leaves the recycler without an adapter, but the
            // spinner is still hidden and is_loading cleared.
            initAlarms();
            progress_bar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            is_loading = false;

            txt_error_message = selfView.findViewById(R.id.vxcore_version_error_message);
            txt_error_message.setSelected(true);
            if (ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion())
                txt_error_message.setVisibility(View.GONE);
        }
    }

    private void get_last_alarms() {
        _tmp_items = getLastAlarmsWithArea();
    }

    /**
     * Builds a new adapter around the fetched items and wires taps; it returns 1 whether or not
     * items were available.
     */
    private int initAlarms() {
        final ArrayList<VxCoreObject> items = _tmp_items;
        if (items == null)
            return 1;

        mAlarmsRecyclerAdapter = new AlarmsRecyclerAdapter(getActivity(), items);
        mAlarmsRecyclerAdapter.setGridView(isListView);
        mRecyclerView.setAdapter(mAlarmsRecyclerAdapter);
        // The listener is set through the adapter class rather than the instance, so each call
        // replaces the one used for all adapters.
        AlarmsRecyclerAdapter.setOnItemClickListener(new AlarmsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps on alarms whose last-alarm value starts with eight zeros do nothing.
                if (!((Alarms) items.get(position)).getLastAlarm().startsWith("00000000")) {
                    FragmentAlarmeSD fragmentAlarmeSD = new FragmentAlarmeSD();
                    Bundle bundle = new Bundle();
                    bundle.putInt("alarm", ((Alarms) items.get(position)).getId());
                    bundle.putString("alarm_name", ((Alarms) items.get(position)).getName());
                    bundle.putString("camera", ((Alarms) items.get(position)).getAssociatedCamera());
                    bundle.putString("alarm_date", ((Alarms) items.get(position)).getLastAlarmFormat("yyyyMMdd"));
                    bundle.putInt("alarmPosition", position);
                    fragmentAlarmeSD.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replaces the content of cameras_container and adds the change to the back
                    // stack so Back returns to this list.
                    ft.replace(R.id.cameras_container, fragmentAlarmeSD);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        txt_error_message.setSelected(true);
        return 1;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (!isVisibleToUser || getActivity() == null) {
            if (myHandler != null)
                myHandler.removeCallbacks(run);
            if (myTimer != null)
                myTimer.cancel();
            myHandler = null;
            myTimer = null;
        } else {
            if (myTimer == null) {
                // The hidden branch dropped the handler too, so a new one is built when it is gone.
                if (myHandler == null) {
                    myHandler = new Handler();
                }
                myTimer = new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        myHandler.post(run);
                    }
                }, timeRequest, timeRequest);
            }
        }
    }

    /**
     * Fetches "alarmslist" and returns a flat list, filtered by camera, with no area grouping. It
     * returns null if there is no response, the fragment is detached, or neither parse mode yields
     * alarms.
     */
    private ArrayList<VxCoreObject> getLastAlarms() {
        Logger.e(false, "Fragment alarmes", "getLastAlarms for camera " + selected_camera);

        int i;
        JSONParser jsonParser = new JSONParser();
        JSONObject json = jsonParser.getJSONFromAPI(
                ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslist", 0, null);

        if (json == null || getActivity() == null)
            return null;

        Logger.e(false, "Fragment alarmes", "getLastAlarms not null");
        // Parses with the true flag first and falls back to false only when that yields null.
        List<Alarms> alarms = jsonParser.AlarmsParse(json, true);
        if (alarms == null) {
            alarms = jsonParser.AlarmsParse(json, false);
        }
        if (alarms == null) {
            return null;
        }

        List<String> alarm_id_list = new ArrayList<>();
        ArrayList<VxCoreObject> alarms_list = new ArrayList<>();
        for (i = 0; i < alarms.size(); i++) {
            if (selected_camera != -1) {
                if (alarms.get(i).getAssociatedCamera() != null &&
                        Integer.valueOf(alarms.get(i).getAssociatedCamera()) == selected_camera) {
                    alarms_list.add(alarms.get(i));
                    alarm_id_list.add(String.valueOf(alarms.get(i).getId()));
                }
            } else {
                alarms_list.add(alarms.get(i));
                alarm_id_list.add(String.valueOf(alarms.get(i).getId()));
            }
        }
        return alarms_list;
    }

    /**
     * Main fetch: returns the filtered, flattened item list for the adapter, or null when there is
     * no response, the fragment is detached, or no alarms can be parsed.
     */
    private ArrayList<VxCoreObject> getLastAlarmsWithArea() {
        Logger.e(false, "Fragment alarmes", "getLastAlarmsWithArea for camera " + selected_camera);

        JSONParser jsonParser = new JSONParser();
        JSONObject json = jsonParser.getJSONFromAPI(
                ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslistarea", 0, null);

        if (json == null || getActivity() == null)
            return null;

        Logger.e(false, "Fragment alarmes", "getLastAlarmsWithArea not null");
        List<Areas> all_areas_list = jsonParser.ZoneParse(json, getActivity());
        // Same list object as all_areas_list, so the no-area group appended below also shows in
        // the dialog; if parsing returned null, areaslist stays null and the dialog does not open.
        areaslist = all_areas_list;

        List<Alarms> alarms = jsonParser.AlarmsParse(json, true);
        if (alarms == null) {
            alarms = jsonParser.AlarmsParse(json, false);
        }
        if (alarms == null) {
            return null;
        }

        List<Alarms> no_area_alarmlist = new ArrayList<>();
        List<String> alarm_id_list = new ArrayList<>();

        try {
            if (all_areas_list != null) {
                for (int i = 0; i < all_areas_list.size(); i++) {
                    // Each area carries a JSON array of alarm ids, matched here against every
                    // parsed alarm by id.
                    JSONArray al = all_areas_list.get(i).getAlarmList();
                    List<Alarms> last_alarms_list = new ArrayList<>();
                    for (int ii = 0; ii < al.length(); ii++) {
                        for (int x = 0; x < alarms.size(); x++) {
                            if (al.getInt(ii) == alarms.get(x).getId()) {
                                if (selected_camera != -1) {
                                    if (alarms.get(x).getAssociatedCamera() != null &&
                                            Integer.valueOf(alarms.get(x).getAssociatedCamera()) == selected_camera) {
                                        last_alarms_list.add(alarms.get(x));
                                        // Records every id placed in some area so the pass below
                                        // can collect the rest.
                                        alarm_id_list.add(String.valueOf(alarms.get(x).getId()));
                                    }
                                } else {
                                    last_alarms_list.add(alarms.get(x));
                                    alarm_id_list.add(String.valueOf(alarms.get(x).getId()));
                                }
                            }
                        }
                    }
                    all_areas_list.get(i).setAlarmDisplayList(last_alarms_list);
                }
            }

            List<String> l;

            if (alarms != null) {
                for (int x = 0; x < alarms.size(); x++) {
                    // Camera matching here is string equality, so camera 3 matches "3" but not
                    // "03", unlike the numeric comparison used when filling areas.
                    if (alarm_id_list.indexOf(String.valueOf(alarms.get(x).getId())) == -1
                            && (selected_camera == -1 || String.valueOf(selected_camera).equals(alarms.get(x).getAssociatedCamera())))
                        no_area_alarmlist.add(alarms.get(x));
                }
            } else
                l = new ArrayList<>();

            if (no_area_alarmlist.size() > 0) {
                // The synthetic area's id is the count of real areas, for example 4 when the
                // server returned four areas.
                Areas o = new Areas();
                if (all_areas_list != null)
                    o.setId(all_areas_list.size());
                else {
                    o.setId(0);
                    all_areas_list = new ArrayList<>();
                    noArea = true;
                }
                o.setName(getString(R.string.str_no_area));
                o.setAlarmDisplayList(no_area_alarmlist);
                all_areas_list.add(o);
            }

            // Guarantees a list for the filter and flattening steps below.
            if (all_areas_list == null) {
                all_areas_list = new ArrayList<>();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<VxCoreObject> alarms_list = new ArrayList<>();

        // Restores a saved selection only on the first fetch, when no local one exists. Example:
        // saved map {1:true, 2:false} and areas with ids 1, 2, 5 give [true, false, false, false];
        // areas missing from the map start unselected.
        if (checked_arealist == null && ServeurInfo.getInstance().get_visible_areas_list() != null) {
            mapped_areas_list = ServeurInfo.getInstance().get_visible_areas_list();
            checked_arealist = new boolean[all_areas_list.size() + 1];
            for (int i = 0; i < all_areas_list.size(); i++) {
                if (mapped_areas_list.containsKey(all_areas_list.get(i).getId())) {
                    checked_arealist[i] = mapped_areas_list.get(all_areas_list.get(i).getId());
                }
            }

            // A true extra slot means show everything, so the filter is dropped locally and in
            // ServeurInfo.
            if (checked_arealist[checked_arealist.length - 1]) {
                mapped_areas_list = null;
                checked_arealist = null;
                ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
            }
        }

        if (checked_arealist != null) {
            List<Areas> selected_areas_list = new ArrayList<>();
            // Bounded by both lengths: a selection made for 3 areas applied to 5 only considers
            // the first 3, and the rest are dropped from display.
            for (int i = 0; i < checked_arealist.length - 1 && i < all_areas_list.size(); i++) {
                if (checked_arealist[i])
                    selected_areas_list.add(all_areas_list.get(i));
            }
            // Goes through task_set_message because this can run on the background task's thread.
            if (selected_areas_list.size() < 1)
                task_set_message(getString(R.string.str_error_nothing_in_area));
            all_areas_list = selected_areas_list;
        }

        // Flattens the areas. In list mode, unless noArea, each area object goes right before its
        // alarms.
        for (int i = 0; i < all_areas_list.size(); i++) {
            if (!isListView && !noArea)
                alarms_list.add(all_areas_list.get(i));
            for (int x = 0; x < all_areas_list.get(i).getAlarmDisplayList().size(); x++)
                alarms_list.add(all_areas_list.get(i).getAlarmDisplayList().get(x));
        }
        // ServeurInfo gets every parsed alarm, without the camera or area filter.
        ServeurInfo.getInstance().setVxAlarmlist(new ArrayList<VxCoreObject>(alarms));
        return alarms_list;
    }

    /**
     * Runs the fetch on the calling thread and updates the existing adapter's list in place,
     * keeping the adapter and its tap listener. It returns 0 without touching the list when no
     * adapter exists yet or the fetch failed; the refresh spinner is stopped either way.
     */
    private int refreshAlarms() {
        ArrayList<VxCoreObject> alarms = getLastAlarmsWithArea();
        if (mAlarmsRecyclerAdapter == null || alarms == null) {
            mRefreshLayout.setRefreshing(false);
            return 0;
        }
        mAlarmsRecyclerAdapter.getItems().clear();
        mAlarmsRecyclerAdapter.getItems().addAll(alarms);
        mAlarmsRecyclerAdapter.notifyDataSetChanged();
        mRefreshLayout.setRefreshing(false);
        return 1;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_alarmes, menu);
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_toggle:
                toggle();
                return true;

            case R.id.action_display_area:
                areaSelection();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void toggle() {
        MenuItem item = menu.findItem(R.id.action_toggle);
        if (!is_loading) {
            // The flag flips before refreshAlarms so the rebuilt list gains or drops the area
            // items for the new mode. The icon and title show the mode that the next tap switches
            // to.
            if (isListView) {
                item.setIcon(R.drawable.icon_list);
                item.setTitle("Show as list");
                isListView = false;
                refreshAlarms();
                mAlarmsRecyclerAdapter.setGridView(isListView);
                mRecyclerView.setLayoutManager(mLinerarLayoutManager);
            } else {
                item.setIcon(R.drawable.icon_grid);
                item.setTitle("Show as grid");
                isListView = true;
                refreshAlarms();
                mAlarmsRecyclerAdapter.setGridView(isListView);
                mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
                mStaggeredLayoutManager.setSpanCount(spanCount);
            }
        }
    }

    /**
     * Opens a searchable checklist of the current areas, seeded from checked_arealist or with
     * every row selected if there is no filter. OK rebuilds the selection and refreshes, and
     * Cancel restores the snapshot.
     */
    private void areaSelection() {
        List<Areas> areas_list = areaslist;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflaterAndroid.inflate(R.layout.alert_dialog_listview_search, null);
        Switch sel_switch = dialogView.findViewById(R.id.alertsearch_selection);
        sel_switch.setChecked(false);

        if (areas_list != null) {
            if (checked_arealist == null) {
                // Fresh selection with every area on; the extra last slot stays false.
                checked_arealist = new boolean[areas_list.size() + 1];
                for (int i = 0; i < areas_list.size(); i++) checked_arealist[i] = true;
                sel_switch.setChecked(true);
            }
            // Areas added on the server since the selection was made get unselected slots.
            if (checked_arealist.length < areas_list.size() + 1)
                checked_arealist = Arrays.copyOf(checked_arealist, areas_list.size() + 1);

            ArrayList<KeyPairBoolData> mList = new ArrayList<>();
            int nb_selected = 0;

            for (int i = 0; i < areaslist.size(); i++) {
                KeyPairBoolData h = new KeyPairBoolData();
                h.setName(areaslist.get(i).getName());
                h.setId(i);
                h.setSelected(checked_arealist[i]);
                mList.add(h);
                if (checked_arealist[i]) nb_selected++;
            }

            if (nb_selected == areaslist.size()) sel_switch.setChecked(true);
            // Snapshot taken before the dialog opens, so Cancel can put it back.
            final boolean[] previous_checked_arealist = checked_arealist.clone();

            final ListView lv = dialogView.findViewById(R.id.alertSearchListView);
            final FilterAdapter adapter = new FilterAdapter(getActivity().getApplicationContext(), mList);
            lv.setAdapter(adapter);
            EditText editsearch = dialogView.findViewById(R.id.alertSearchEditText);

            editsearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Narrows the visible rows to the typed text.
                    adapter.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            sel_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on or off selects or clears every row at once.
                    if (isChecked) adapter.selectAll(true);
                    else adapter.selectAll(false);
                    adapter.notifyDataSetChanged();
                }
            });

            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Logger.e(false, "Fragment Camera", "builder positive button");
                    // The rows match the area list the dialog opened with; a refresh while it
                    // was open may have replaced that list and this array.
                    List<Areas> mapped_arealist = areas_list;
                    checked_arealist = new boolean[mapped_arealist.size() + 1];

                    if (mapped_areas_list == null)
                        mapped_areas_list = new ArrayMap<>();
                    if (mapped_areas_list.size() > 0)
                        mapped_areas_list.clear();

                    // Read by index alongside mapped_arealist, so this list must hold one entry
                    // per area in that same order.
                    List<KeyPairBoolData> listVal = adapter.getSelectedArrayList();

                    for (int i = 0; i < mapped_arealist.size(); i++) {
                        if (listVal.get(i).isSelected()) {
                            checked_arealist[i] = true;
                        } else {
                            checked_arealist[i] = false;
                        }
                        // Keyed by area id rather than position, so the restore in
                        // getLastAlarmsWithArea still matches when the area order changes.
                        mapped_areas_list.put(mapped_arealist.get(i).getId(), checked_arealist[i]);
                    }

                    if (checked_arealist[checked_arealist.length - 1]) {
                        mapped_areas_list = null;
                        checked_arealist = null;
                    }
                    // Shared through ServeurInfo so the selection outlives this fragment; null
                    // there means no filter.
                    ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                    refreshAlarms();
                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Restores the snapshot taken when the dialog opened.
                    checked_arealist = previous_checked_arealist.clone();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Posts a long Toast to the UI thread; does nothing when the fragment is detached.
     */
    private void task_set_message(final String display_text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Stops periodic refreshes while the fragment is not visible; onResume starts them again.
        super.onStop();

        if (myHandler != null)
            myHandler.removeCallbacks(run);
        if (myTimer != null)
            myTimer.cancel();
        myHandler = null;
        myTimer = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops the timer as well; only onResume or a visible hint starts it again.
        super.onActivityResult(requestCode, resultCode, data);

        if (myHandler != null)
            myHandler.removeCallbacks(run);
        if (myTimer != null)
            myTimer.cancel();
        myHandler = null;
        myTimer = null;
    }

    @Override
    public void onDestroy() {
        // Cancels any posted refresh and the timer so no tick runs after destruction.
        super.onDestroy();

        if (myHandler != null)
            myHandler.removeCallbacks(run);
        if (myTimer != null)
            myTimer.cancel();
        myHandler = null;
        myTimer = null;
    }

    /**
     * A single shared instance so removeCallbacks can find and cancel what the timer posted.
     */
    final Runnable run = new Runnable() {
        @Override
        public void run() {
            refreshAlarms();
        }
    };
}
