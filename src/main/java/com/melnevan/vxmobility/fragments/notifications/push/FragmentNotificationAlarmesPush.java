/*
 * Shows the server's alarms grouped by area in a RecyclerView and refreshes them on swipe.
 * onResume starts task_last_items, whose background step runs get_last_items:
 * getAlarmsNotification fetches alarms and turns them into a flat list of area headers followed by
 * their alarms, and getPushAlarmes fetches push-alarm data for a token. Both results pass through
 * the _tmp_ fields to onPostExecute, which builds a new NotificationAlarmsAdapterPush; refresh
 * runs the same fetch but refills the existing adapter. The area filter lives in checked_arealist
 * and mapped_areas_list, is edited by areaSelection and is kept in ServeurInfo, so the next fetch
 * applies it.
 */
package com.melnevan.vxmobility.fragments.notifications.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.FilterAdapter;
import com.melnevan.vxmobility.vxobjects.multispinnerfilter.KeyPairBoolData;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNotificationAlarmesPush extends Fragment
{
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLinerarLayoutManager;
    private NotificationAlarmsAdapterPush mNotificationAlarmsAdapter;
    /**
     * Areas parsed by the last fetch, copied before the extra group for unassigned alarms is
     * added; areaSelection builds its dialog from this list.
     */
    private List<Areas> areaslist;
    /**
     * Results of the last background fetch: written in doInBackground and read in onPostExecute,
     * and shared by task_last_items and task_refresh_items.
     */
    private ArrayList<VxCoreObject> _tmp_items = null;
    private String _tmp_filtered_items = null;
    private String notification_type = null;
    private boolean isListView = true;
    /**
     * Visibility per area position, with one extra trailing slot; when that slot is true the
     * filter is dropped.
     */
    private boolean checked_arealist[] = null;
    /**
     * Maps an area id to its visible flag; this is the form stored in ServeurInfo and reapplied on
     * each fetch.
     */
    private Map<Integer, Boolean> mapped_areas_list = null;


    private boolean noArea = false;
    private Menu menu;

    private View selfView = null;
    private ProgressBar progress_bar;

    public FragmentNotificationAlarmesPush()
    {
        // Used when the page is recreated; onCreateView then reads the type from the "type"
        // argument its creator set.
    }

    /**
     * Takes priority over the "type" argument, because onCreateView reads that argument only when
     * the type is still null.
     */
    FragmentNotificationAlarmesPush(String currentNotificationType)
    {
        notification_type = currentNotificationType;
        Logger.e(false,"ALarmes PUSH", "instance :: type = " + notification_type);
    }

    public boolean[] getChecked_arealist()
    {
        return checked_arealist;
    }



    public Map<Integer, Boolean> getMapped_areas_list()
    {
        return mapped_areas_list;
    }

    public void setChecked_arealist(boolean[] checked_arealist)
    {
        this.checked_arealist = checked_arealist;
    }

    public void setMapped_areas_list(Map<Integer, Boolean> mapped_areas_list)
    {
        this.mapped_areas_list = mapped_areas_list;
    }

    /**
     * When no areas have been loaded yet, runs the whole network fetch on the calling thread
     * before returning, and can still return null if that fetch yields no areas.
     */
    public List<Areas> getAreaslist() {
        Logger.e(false,"ALarmes PUSH",  "getAreaslist " + (areaslist != null));
        if(areaslist == null)
        {
            this.getAlarmsNotification();
        }
        return areaslist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        Logger.e(false,"ALarmes PUSH", "onCreateView");
        if (notification_type == null) notification_type = getArguments().getString("type");
        selfView = inflater.inflate(R.layout.detail_fragment_notification, container, false);
        return selfView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The views come from the layout kept in onCreateView; onResume uses mRecyclerView and
        // progress_bar, so they must be looked up here, before the first resume.
        mRecyclerView = selfView.findViewById(R.id.recycler_notification);
        mRefreshLayout = selfView.findViewById(R.id.swipeRefreshLayout_notifications);
        mLinerarLayoutManager =
                new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLinerarLayoutManager);
        progress_bar = selfView.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.VISIBLE);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh();
            }
        });
    }
    @Override
    public void onResume()
    {
        Logger.e(false,"ALarmes PUSH", "onResume");
        super.onResume();
        // The list stays hidden behind the progress bar until task_last_items posts its result;
        // every resume refetches and replaces the adapter.
        mRecyclerView.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);
        new task_last_items().execute("test");
    }
    private void get_last_items()
    {
        _tmp_items = getAlarmsNotification();
        _tmp_filtered_items = getPushAlarmes();
    }
    public void refresh()
    {
        new task_refresh_items().execute("test");
    }
    private class task_last_items extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            // Runs off the main thread, so the network calls in get_last_items don't block the UI.
            get_last_items();
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Builds a fresh adapter only if the fetch returned items; the list and progress bar
            // are switched back either way.
            FragmentNotificationAlarmesPush.this.initNotification();
            if(progress_bar != null)
            {
                progress_bar.setVisibility(View.GONE);
            }
            if(mRecyclerView != null)
            {
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
    private class task_refresh_items extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            get_last_items();
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // With no adapter yet (first load not finished or failed), only the spinner is
            // stopped.
            if(mNotificationAlarmsAdapter != null)
            {
                if(_tmp_items != null)
                {
                    if(mNotificationAlarmsAdapter.getItems() != null)
                    {
                        // Refills the adapter's own list in place, so the adapter keeps the same
                        // list object; a null item result keeps the current rows.
                        mNotificationAlarmsAdapter.getItems().clear();
                        mNotificationAlarmsAdapter.getItems().addAll(_tmp_items);
                    }
                    else
                    {
                        mNotificationAlarmsAdapter.setItems(_tmp_items);
                    }
                }
                // A failed push fetch returns null and leaves the previous filter string in the
                // adapter.
                if(_tmp_filtered_items != null) mNotificationAlarmsAdapter.setFiltered_items(_tmp_filtered_items);
                mNotificationAlarmsAdapter.notifyDataSetChanged();
            }
            mRefreshLayout.setRefreshing(false);
        }
    }
    private int initNotification()
    {
        ArrayList<VxCoreObject> items = _tmp_items;
        String filtered_items = _tmp_filtered_items;
        // The adapter needs the activity as its context; when detached, or when the fetch failed,
        // the current adapter stays.
        if(items != null && getActivity() != null)
        {
            mNotificationAlarmsAdapter = new NotificationAlarmsAdapterPush(this.getActivity(),
                    items, filtered_items, notification_type);
            mRecyclerView.setAdapter(mNotificationAlarmsAdapter);
        }
        return 1;
    }

    private String getPushAlarmes()
    {
        Logger.e(false,"ALarmes PUSH", "getPushAlarmes");
        JSONParser jParser = new JSONParser();
        String parsered_notification = null;

        // Without a context nothing is fetched and null is returned.
        if(getContext() != null)
        {
            FirebaseApp.initializeApp(getContext());

            String token = null;
            // A type containing "mail" is sent as the token itself; any other type uses the
            // device's Firebase instance token.
            if(notification_type != null && notification_type.contains("mail"))
            {
                token = notification_type;
            }
            else
            {
                token = FirebaseInstanceId.getInstance().getToken();
            }
            JSONObject JSonObject = jParser.getPUSHFromJSON(ServeurInfo.getInstance().getUri(),
            ServeurInfo.getInstance().getConnectionKey(),
            "get",
                    token);
            if(JSonObject != null)
            {
                // The parsed string reaches the adapter as its filtered items.
                parsered_notification = jParser.pushAlarmesParse(JSonObject);
            }
            if(parsered_notification != null)
            {
                int size = parsered_notification.length();
            }
        }
        return parsered_notification;
    }
    // Get the list of all alarms notification
    private ArrayList<VxCoreObject> getAlarmsNotification()
    {
        Logger.e(false,"ALarmes PUSH", "getAlarmsNotification");
        JSONParser jParser = new JSONParser();
        // Returns null when the API gives no JSON or no alarm list can be parsed; onPostExecute
        // then keeps the current display.
        JSONObject json = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(),
                ServeurInfo.getInstance().getConnectionKey(),
                "alarmslistarea", 0, null);

        if(json != null)
        {
            List<Alarms> alarmslist;
            List<Areas> areaslist;
            List<String> already_existing_alarm = new ArrayList<String>();

            areaslist = jParser.ZoneParse(json, this.getActivity());
            // Parses alarms with the true flag first and falls back to false when that gives null.
            alarmslist = jParser.AlarmsParse(json, true);
            if(alarmslist == null)
            {
                alarmslist = jParser.AlarmsParse(json, false);
            }
            if(alarmslist != null)
            {
                try
                {
                    if(areaslist != null)
                    {
                        Logger.e(false,"ALarmes PUSH", "set areaslist ");
                        // The field copy holds the same Areas objects, so the display lists set in
                        // the loop below show through it, while the group for unassigned alarms
                        // added later is only in the local list.
                        this.areaslist = new ArrayList<>(areaslist);
                        for (int i = 0; i < areaslist.size(); i++)
                        {
                            ArrayList<Alarms> retain_alarmslist = new ArrayList<>();
                            JSONArray tmp = areaslist.get(i).getAlarmList();

                            // Each id in the area's JSON alarm list is matched against every
                            // parsed alarm, and matched ids are recorded as strings so unassigned
                            // alarms can be found afterwards. Example: area ids [2,5] with parsed
                            // alarms 2, 5 and 8 give this area alarms 2 and 5, leaving 8
                            // unassigned.
                            for (int j = 0; j < tmp.length(); j++)
                            {
                                for (int k = 0; k < alarmslist.size(); k++)
                                {
                                    if(tmp.getInt(j) == alarmslist.get(k).getId())
                                    {
                                        retain_alarmslist.add(alarmslist.get(k));
                                        already_existing_alarm.add(String.valueOf(alarmslist.get(k).getId()));
                                    }
                                }
                            }
                            areaslist.get(i).setAlarmDisplayList(retain_alarmslist);
                        }
                    }
                    if(alarmslist != null)
                    {
                        ArrayList<Alarms> not_assigned_alarms = new ArrayList<>();
                        for(int x = 0;x < alarmslist.size(); x++)
                        {
                            if(already_existing_alarm.indexOf(String.valueOf(alarmslist.get(x).getId())) == -1)
                            {
                                not_assigned_alarms.add(alarmslist.get(x));
                            }
                        }
                        // Alarms in no area go into an extra Areas entry named str_no_area, with
                        // an id equal to the number of parsed areas (0 if none), appended last.
                        if(not_assigned_alarms.size() > 0)
                        {
                            Areas nullarea = new Areas();
                            if(areaslist != null)
                            {
                                nullarea.setId(areaslist.size());
                            }
                            else
                            {
                                nullarea.setId(0);
                                areaslist = new ArrayList<>();
                            }
                            if(this.getActivity() != null)
                            {
                                nullarea.setName(this.getActivity().getString(R.string.str_no_area));
                            }
                            nullarea.setAlarmDisplayList(not_assigned_alarms);
                            areaslist.add(nullarea);
                        }
                    }
                    if(areaslist == null)
                    {
                        areaslist = new ArrayList<>();
                    }
                }
                catch (JSONException e)
                {
                    // On a JSON error the method still goes on to build the display from whatever
                    // area lists were set so far.
                    e.printStackTrace();
                }
            }
            else
            {
                return null;
            }
            ArrayList<VxCoreObject> vxAreasAlarmlist = new ArrayList<>();

            Logger.e(false,"ALarmes PUSH", "area size : " + areaslist.size());
            // If list of area had been set by user we only display *checked* Areas list
            // checked_arealist is set by areaSelection()
            if(ServeurInfo.getInstance().get_visible_areas_list() != null)
            {
                // Rebuilds the position array from the stored id map: position i is true only when
                // area i's id is in the map with true, and ids missing from the map hide the area.
                // Example: map {3=true, 5=false} with area ids [3,5,7] and no unassigned alarms
                // give [true,false,false,false].
                mapped_areas_list = ServeurInfo.getInstance().get_visible_areas_list();
                checked_arealist = new boolean[areaslist.size() + 1];
                for(int i = 0; i < areaslist.size();i++)
                {
                    if(mapped_areas_list.containsKey(areaslist.get(i).getId()))
                    {
                        checked_arealist[i] = mapped_areas_list.get(areaslist.get(i).getId());
                    }
                }
                // A true trailing slot clears the filter both here and in ServeurInfo, so every
                // area is shown.
                if((checked_arealist[checked_arealist.length - 1]) == true)
                {
                    mapped_areas_list = null;
                    checked_arealist = null;
                    ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                }
            }

            if(checked_arealist != null)
            {
                List<Areas> selected_areas = new ArrayList<>();

                // The extra last slot is not an area and is skipped.
                for(int i = 0; i < checked_arealist.length -1 && i < areaslist.size(); i++)
                {
                    if(checked_arealist[i] == true)
                    {
                        selected_areas.add(areaslist.get(i));
                    }
                }
                // Runs on the background thread, so the message goes through task_set_message, and
                // only while attached, as getString needs the activity. The displayed list ends up
                // empty.
                if(selected_areas.size() < 1 && getActivity() != null)
                {
                    this.task_set_message(getString(R.string.str_error_nothing_in_area));
                }
                areaslist = selected_areas;
            }

            // Flattens everything into one list: each area as a header row (when isListView is
            // true and noArea is false), followed by its alarms.
            for(int i = 0; i < areaslist.size(); i++)
            {
                if(isListView == true)
                {
                    if(noArea == false)
                    {
                        vxAreasAlarmlist.add(areaslist.get(i));
                    }
                }
                for (int j = 0; j < areaslist.get(i).getAlarmDisplayList().size(); j++)
                {
                    vxAreasAlarmlist.add(areaslist.get(i).getAlarmDisplayList().get(j));
                }
            }
            // The flat list is also stored in ServeurInfo before being returned.
            ServeurInfo.getInstance().setVxAlarmlist(vxAreasAlarmlist);
            return vxAreasAlarmlist;
        }
        return null;
    }
    private void areaSelection()
    {
        // Builds the filter dialog from the field list, which holds no group for unassigned
        // alarms; with no areas loaded yet it returns before showing anything.
        List<Areas> areas_selector_list = areaslist;
        // Display Dialog for area filter selection
        final AlertDialog.Builder builder_areas = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater_areas = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout_areas = inflater_areas.inflate(R.layout.alert_dialog_listview_search, null);
        // Simple Switch if user need to select all areas
        Switch select_all_areas = dialogLayout_areas.findViewById(R.id.alertsearch_selection);
        select_all_areas.setChecked(false);

        if(areas_selector_list == null)
        {
            return;
        }
        else
        {
            if(checked_arealist == null)
            {
                // With no earlier selection, every area starts selected and the switch is on.
                checked_arealist = new boolean[areas_selector_list.size() + 1];
                for(int i = 0; i < areas_selector_list.size(); i++)
                {
                    checked_arealist[i] = true;
                }
                select_all_areas.setChecked(true);
            }
            // Areas added on the server since the selection was made get unselected slots.
            if (checked_arealist.length < areas_selector_list.size() + 1)
                checked_arealist = Arrays.copyOf(checked_arealist, areas_selector_list.size() + 1);
            final List<KeyPairBoolData> filter_selection_area_list = new ArrayList<>();
            int number_of_selected_item = 0;
            for(int k = 0; k < areas_selector_list.size(); k++)
            {
                KeyPairBoolData h = new KeyPairBoolData();
                if(checked_arealist[k] == true) number_of_selected_item += 1;
                h.setName(areas_selector_list.get(k).getName());
                // The id is the area's position, which ties each dialog row to the same index in
                // checked_arealist.
                h.setId(k);
                h.setSelected(checked_arealist[k]);
                // Add area to the selection list
                filter_selection_area_list.add(h);
            }

            // The switch is set here before its listener is attached below, so these setChecked
            // calls don't trigger selectAll and overwrite the stored choices.
            if(number_of_selected_item == areas_selector_list.size())
            {
                select_all_areas.setChecked(true);
            }

            // Keep previous selection temp
            final boolean[] previous_checked_arealist = checked_arealist.clone();

            ListView programListView = dialogLayout_areas.findViewById(R.id.alertSearchListView);
            final FilterAdapter adapter = new FilterAdapter(this.getActivity().getApplicationContext(),
                    filter_selection_area_list);
            programListView.setAdapter(adapter);
            EditText filter_area_edittext = dialogLayout_areas.findViewById(R.id.alertSearchEditText);

            filter_area_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Narrows the visible rows to the typed text through the adapter's filter.
                    adapter.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            select_all_areas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    // Ticks or unticks every row at once.
                    if(isChecked == true)
                    {
                        adapter.selectAll(true);
                    }
                    else
                    {
                        adapter.selectAll(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            // set dialog layout to simple listview
            builder_areas.setView(dialogLayout_areas);

            // Set up the buttons
            builder_areas.setCancelable(true);

            builder_areas.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Logger.e(false,"ALarmes PUSH", "builder positive button");
                    List<Areas> areaslist = FragmentNotificationAlarmesPush.this.areaslist;

                    // Reuses the map object, emptied, so the map holds only this dialog's choices.
                    if(mapped_areas_list == null)
                    {
                        mapped_areas_list = new ArrayMap<>();
                    }
                    // Resetting map
                    if(mapped_areas_list.size() > 0)
                    {
                        mapped_areas_list.clear();
                    }
                    // The i-th entry is read as the state of the i-th area, so this list must be
                    // in area order and at least as long as areaslist.
                    List<KeyPairBoolData> checked_list = adapter.getSelectedArrayList();
                    for(int i = 0;i < areaslist.size(); i++)
                    {
                        if(checked_list.get(i).isSelected())
                        {
                            checked_arealist[i] = true;
                        }
                        else
                        {
                            checked_arealist[i] = false;
                        }
                        // Example: area ids [4,9] with 9 unticked give the map {4=true, 9=false}
                        // and checked_arealist [true,false,false].
                        mapped_areas_list.put(areaslist.get(i).getId(), checked_arealist[i]);
                    }
                    if((checked_arealist[checked_arealist.length - 1]) == true)
                    {
                        mapped_areas_list = null;
                        checked_arealist = null;
                    }
                    // Storing the map in ServeurInfo and then refreshing makes the next
                    // getAlarmsNotification apply the new filter.
                    ServeurInfo.getInstance().set_visible_areas_list(mapped_areas_list);
                    refresh();
                }
            });

            builder_areas.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Puts back the copy taken when the dialog opened, undoing any change made to
                    // checked_arealist while it was open.
                    checked_arealist = previous_checked_arealist.clone();
                }
            });
            // create alert dialog with search option for area search
            AlertDialog dialog = builder_areas.create();
            dialog.show();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.e(false,"ALarmes PUSH", "onDestroy()");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void task_set_message(String display_text)
    {
        if(this.getActivity() != null)
        {
            // Callers may be on a background thread, so the Toast is posted to the UI thread; when
            // the fragment is detached, nothing is shown.
            this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), display_text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
