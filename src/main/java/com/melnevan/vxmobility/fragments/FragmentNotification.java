/*
 * Shows the alarms of the current server as a single list, loaded off the UI thread.
 * onActivityCreated sets up the RecyclerView and starts an AsyncTask. Its background step fetches
 * the alarm and area data, groups alarms by area and stores the flat result in _tmp_items and in
 * ServeurInfo. onPostExecute then runs on the UI thread, attaches an adapter over that list, swaps
 * the progress bar for the list and sets mLoaded. onResume uses mLoaded to keep the list hidden
 * until that load has finished.
 */
package com.melnevan.vxmobility.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.notifications.NotificationAlarmsAdapter;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNotification extends Fragment {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinerarLayoutManager;
    private NotificationAlarmsAdapter mNotificationAlarmsAdapter;

    private ProgressBar progress_bar;

    /**
     * Written by the background task and read by onPostExecute on the UI thread; it stays null
     * when the request or parsing fails.
     */
    private ArrayList<VxCoreObject> _tmp_items = null;

    private View selfView = null;

    /**
     * Set only in onPostExecute. Until then onResume keeps the list hidden and the progress bar
     * shown.
     */
    private boolean mLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        selfView = inflater.inflate(R.layout.detail_fragment_notification, container,
                false);

        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) selfView.findViewById(R.id.recycler_notification);
        mLinerarLayoutManager = new LinearLayoutManager(this.getActivity().getApplicationContext());

        mRecyclerView.setLayoutManager(mLinerarLayoutManager);

        progress_bar = (ProgressBar) selfView.findViewById(R.id.marker_progress);

        progress_bar.setVisibility(View.VISIBLE);

        // A new load starts each time onActivityCreated runs; the string parameter is not read by
        // the task.
        task_last_items task = new task_last_items();
        task.execute("test");
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.e(false, "Notification", "onResume");

        // Until the load has finished, the list is hidden here and is made visible only in onPostExecute.
        if (!mLoaded) {
            mRecyclerView.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the AsyncTask worker thread, so the network request and parsing in
     * getAlarmsNotification stay off the UI thread.
     */
    private void get_last_items() {
        _tmp_items = getAlarmsNotification();
    }


    private class task_last_items extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... param) {
            get_last_items();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The adapter is attached before the list becomes visible. If loading failed, the list
            // is still shown, but with no adapter.
            initNotification();

            progress_bar.setVisibility(View.GONE);

            mRecyclerView.setVisibility(View.VISIBLE);
            mLoaded = true;
        }
    }


    /**
     * An adapter is created only when items were loaded and the fragment is still attached, since
     * the adapter needs the activity as its context.
     */
    private int initNotification() {
        if (_tmp_items != null) {
            if (getActivity() != null) {
                mNotificationAlarmsAdapter = new NotificationAlarmsAdapter(getActivity(), _tmp_items);
                mRecyclerView.setAdapter(mNotificationAlarmsAdapter);
            }
        }
        return 1;
    }

    /**
     * Builds the displayed list from one alarmslistarea request: a title header, then the alarms
     * of each area in area order, then those that belong to no area. Example: areas A=[3,5] and
     * B=[5] with alarms 3, 5 and 7 give header, 3, 5, 5, 7. Alarm 5 appears once per area, and 7
     * goes to the added no-area entry. Returns null when the request or alarm parsing fails.
     */
    private ArrayList<VxCoreObject> getAlarmsNotification() {
        ArrayList<VxCoreObject> finalAlarmList;

        Logger.e(false, "Notification", "getAlarmsNotification");

        JSONParser jsonparser = new JSONParser();
        JSONObject json = jsonparser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "alarmslistarea", 0, null);
        List<Areas> areasList = null;
        List<Alarms> alarmList = null;

        List<Alarms> alarmlistSurv = null;
        List<Alarms> alarmlistNoSurv = null;

        if (json != null) {
            areasList = jsonparser.ZoneParse(json, getActivity());
            // Surveillance alarms are parsed first; the non-surveillance list is used only when
            // that result is null.
            alarmList = alarmlistSurv = jsonparser.AlarmsParse(json, true);
            if ((alarmlistSurv == null)) {
                alarmlistNoSurv = jsonparser.AlarmsParse(json, false);
                alarmList = alarmlistNoSurv;
            }

            // Returning here leaves the alarm list in ServeurInfo unchanged.
            if (alarmList == null) {
                return null;
            }

            try {
                List<Alarms> tmpAreaAlarmList = null;

                List<Alarms> tmpNoAreaList = new ArrayList<Alarms>();
                List<String> tmpAreaAlarmFinalList = new ArrayList<String>();

                if (areasList != null) {
                    for (int i = 0; i < areasList.size(); i++) {
                        JSONArray arrayOfAlarmsInArea = areasList.get(i).getAlarmList();

                        tmpAreaAlarmList = new ArrayList<Alarms>();

                        // Looping dans la liste des alarmes de la zone
                        for (int a = 0; a < arrayOfAlarmsInArea.length(); a++) {
                            for (int alarmIndex = 0; alarmIndex < alarmList.size(); alarmIndex++) {
                                // Each alarm id listed by the area is compared with every parsed
                                // alarm, so an id with no matching alarm is silently skipped.
                                if (arrayOfAlarmsInArea.getInt(a) == alarmList.get(alarmIndex).getId()) {
                                    //note: Objects are passed as references and not values.
                                    tmpAreaAlarmList.add(alarmList.get(alarmIndex));
                                    // The matched ids are stored as strings so that the no-area
                                    // pass can find them with indexOf.
                                    tmpAreaAlarmFinalList.add(String.valueOf(alarmList.get(alarmIndex).getId()));
                                }
                            }
                        }

                        areasList.get(i).setAlarmDisplayList(tmpAreaAlarmList);
                    }
                }

                // Boucle de listage des alarmes n'appartenant a aucune zone
                if (alarmList != null) {
                    for (int i = 0; i < alarmList.size(); i++) {
                        // indexOf returns -1 only for alarms that no area listed.
                        int no_zone = tmpAreaAlarmFinalList.indexOf(String.valueOf(alarmList.get(i).getId()));

                        // Determination des alarmes n'appartenant a aucune zone
                        if (no_zone == -1) {
                            tmpNoAreaList.add(alarmList.get(i));
                        }
                    }
                }

                if (tmpNoAreaList.size() > 0) {
                    Areas no_area = new Areas();

                    if (areasList != null) {
                        // The added area's id is the current area count, e.g. 3 when three areas
                        // came from the server; with no areas it gets 0 and a new list.
                        no_area.setId(areasList.size());
                    } else {
                        no_area.setId(0);

                        areasList = new ArrayList<Areas>();
                    }

                    if (getActivity() != null) {
                        no_area.setName(getActivity().getString(R.string.str_no_area));
                    }
                    no_area.setAlarmDisplayList(tmpNoAreaList);

                    areasList.add(no_area);
                }

                // Guarantees a non-null list for the composition loop below.
                if (areasList == null) {
                    areasList = new ArrayList<Areas>();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            finalAlarmList = new ArrayList<VxCoreObject>();

            // Ajout du header alarme de surveillance
            if (getActivity() != null) {
                // The header is an Areas built from a title string; it is added only while the
                // fragment is attached, because the text comes from the activity's resources.
                finalAlarmList.add(new Areas(getActivity().getString(R.string.alarmes_surveillance)));
            }

            // Composition de la liste avec les alarmes de chaque zone
            for (int i = 0; i < (areasList.size()); i++) {

                // Only the alarms are added here; the area entries themselves never appear in the
                // list, only the leading header does.
                for (int a = 0; a < areasList.get(i).getAlarmDisplayList().size(); a++) {
                    // Ajout des items alarmes (Pas les headers) dans la liste.
                    finalAlarmList.add(areasList.get(i).getAlarmDisplayList().get(a));
                }
            }

            // Attribution finale de la liste d'alarmes de surveillance
            ServeurInfo.getInstance().setVxAlarmlist(finalAlarmList);
        } else {
            // En cas d'error la liste n'est pas crée
            finalAlarmList = null;
        }

        // The same list object is both stored in ServeurInfo and returned to the task.
        return finalAlarmList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
