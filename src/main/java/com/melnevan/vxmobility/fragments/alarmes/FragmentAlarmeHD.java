/*
 * Shows the snapshot of one alarm occurrence, identified by an alarm id and a time id, with its
 * name and a formatted timestamp. It also offers a speed-dial menu to share the picture, open the
 * alarm's video sequence or open the camera's recordings. Arguments are read in onCreateView, the
 * labels and image load follow in onActivityCreated, and becoming visible re-runs the detail
 * request. Network work runs in two AsyncTasks that store their results in shared fields
 * (available_video_sequence, rec_available_streams). Their onPostExecute then replaces the
 * container with FragmentAlarmeVideo or RecordFragment, or retries through a Timer that onStop,
 * onDestroy and onActivityResult cancel.
 */
package com.melnevan.vxmobility.fragments.alarmes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.FragmentGlobalAlarmesSD;
import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.VideoSequence;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.imageload.ImageDownloader;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.touchimageview.TouchImageView;
import com.bumptech.glide.Glide;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 *  Fragment for alarm HD image.
 */

public class FragmentAlarmeHD extends Fragment {

    /**
     * View container that this fragment is replaced in when it navigates to the video or record
     * screen; it comes from the arguments and stays 0 if none were given.
     */
    private int container_id;

    /**
     * current_position is the row index passed to setColorToPosition; alarmID goes into the
     * snapshot URL and both detail API requests.
     */
    private int current_position, alarmID;
    /**
     * timeID arrives with milliseconds and is trimmed to yyyyMMddHHmmss in onCreateView.
     * associatedCam is a camera id string that Integer.valueOf parses for the record requests;
     * when it is null, neither the video nor the streams path can run.
     */
    private String timeID, associatedCam = null, alarm_name;
    /**
     * Per-fragment server override: used only when both are non-null, otherwise every request
     * falls back to the ServeurInfo singleton's URI and connection key.
     */
    private String serveur_uri = null, serveur_connection_key = null;
    /**
     * Copy of the trimmed timeID that is parsed for the timestamp label.
     */
    private String actual_title = null;

    private TouchImageView image_hd;
    private TextView txtview_alarme_name;
    private TextView txtview_alarme_timestamp;
    private ProgressBar progress_bar;

    /**
     * Filled on a worker thread by get_available_streams and read in
     * task_set_records.onPostExecute; stays null if no request ever succeeded.
     */
    private ArrayList<Stream> rec_available_streams;
    private SpeedDialView m_speed_dial_view;

    private ArrayList<VxCoreObject> _tmp_items = null;

    /**
     * Last parsed detail response, written in doInBackground and read in onPostExecute; a failed
     * request leaves the previous value in place.
     */
    private VideoSequence available_video_sequence = null;
    /**
     * Holds the single pending 3-second retry of the detail request; it is nulled after cancel so
     * the next retry creates a fresh Timer.
     */
    private Timer new_video_timer = null;

    /**
     * Returns the zoomable view that displays the snapshot.
     */
    public TouchImageView get_image() {
        return image_hd;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every id stays 0 and every string null, so the URLs below contain
        // "null" and the labels stay hidden.
        if (getArguments() != null) {
            current_position = getArguments().getInt("position");
            alarmID = getArguments().getInt("alarm");
            timeID = getArguments().getString("timeID");
            associatedCam = getArguments().getString("camera");

            serveur_uri = getArguments().getString("serveur_uri");
            serveur_connection_key = getArguments().getString("serveur_connection_key");

            container_id = getArguments().getInt("container_id");
            // A missing name defaults to null, which hides both the name and timestamp labels
            // later.
            alarm_name = getArguments().getString("alarm_name", null);
        }

        // The options-menu callbacks below are empty, so the fragment adds and handles no menu
        // items.
        setHasOptionsMenu(false);

        Logger.e(false, "ALARM HD", "onCreateView :: timeID " + timeID);

        // Re-formats timeID by dropping the millisecond field, e.g. a value ending in HHmmssSSS
        // becomes one ending in HHmmss; if parsing fails the exception is ignored and timeID keeps
        // its original text.
        try {
            SimpleDateFormat source = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            if (timeID != null) {
                Date date = source.parse(timeID);
                timeID = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
            }
        } catch (ParseException e) { /* NOT IMPLEMENTED */ }

        View view = inflater.inflate(R.layout.detail_fragment_alarme_hd, container, false);

        image_hd = view.findViewById(R.id.alarm_hd);
        // The image starts visible and the progress bar hidden; only the record task's error paths
        // touch the progress bar again.
        image_hd.setVisibility(View.VISIBLE);
        progress_bar = view.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.GONE);

        txtview_alarme_name = view.findViewById(R.id.alarme_hd_text_alarme_name);
        txtview_alarme_timestamp = view.findViewById(R.id.alarme_hd_text_alarme_timestamp);

        // Resets the shared zoom flag on the ServeurInfo singleton each time the view is built.
        ServeurInfo.getInstance().setVxAlarmHDzoom(false);

        // An IndexOutOfBoundsException or NullPointerException during speed-dial setup is only
        // printed, so the view is still returned, possibly with fewer action items.
        try {
            m_speed_dial_view = view.findViewById(R.id.speedDial);
            m_speed_dial_view.setOrientation(1);

            m_speed_dial_view.setExpansionMode(1);
            // The ids 99, 98 and 97 identify the share, video-sequence and recordings actions; the
            // listener below dispatches on exactly these values.
            m_speed_dial_view.addActionItem(
                    new SpeedDialActionItem.Builder(99, android.R.drawable.ic_menu_share)
                            .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                            .setLabel("Partager")
                            .setLabelColor(Color.WHITE)
                            .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                            .setLabelClickable(true)
                            .create()
            );
            m_speed_dial_view.addActionItem(
                    new SpeedDialActionItem.Builder(98, R.drawable.alarmevideoseq)
                            .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                            .setLabel("Séquence vidéo")
                            .setLabelColor(Color.WHITE)
                            .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                            .setLabelClickable(true)
                            .create()
            );
            // The recordings action is added only for users with the recording right, so id 97
            // cannot be selected otherwise.
            if(ServeurInfo.getInstance().getUserRightRec()) {
                m_speed_dial_view.addActionItem(
                        new SpeedDialActionItem.Builder(97, R.drawable.playback)
                                .setFabBackgroundColor(getResources().getColor(R.color.mdtp_light_gray, null))
                                .setLabel("Enregistrements")
                                .setLabelColor(Color.WHITE)
                                .setLabelBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black, null))
                                .setLabelClickable(true)
                                .create()
                );
            }

            // Every branch returns false, including unknown ids.
            m_speed_dial_view.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
                @Override
                public boolean onActionSelected(SpeedDialActionItem actionItem) {
                    if (actionItem.getId() == 99) {
                        // Builds a JPEG share intent whose subject includes the activity title
                        // when the fragment is attached.
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("image/jpeg");

                        if (getActivity() != null) {
                            send.putExtra(Intent.EXTRA_SUBJECT, "VXCore Alarme " + getActivity().getTitle());
                        } else {
                            send.putExtra(Intent.EXTRA_SUBJECT, "VXCore Alarme");
                        }

                        if (image_hd != null) {
                            Drawable drawable = image_hd.getDrawable();
                            Bitmap bitmap;

                            // With the API flag set, the image was loaded by Glide, so the
                            // drawable is cast to BitmapDrawable and a null drawable (image not
                            // loaded yet) aborts the share. Otherwise the bitmap comes from
                            // TouchImageView, matching the ImageDownloader path in
                            // get_alarm_image.
                            if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()) {
                                if (drawable == null) {
                                    return false;
                                }
                                bitmap = ((BitmapDrawable) drawable).getBitmap();
                            } else {
                                bitmap = image_hd.getBitmap();
                            }

                            if (getActivity() != null) {
                                // Without write permission, the code only requests it (request
                                // code 0) and sends nothing on this tap; once the permission is
                                // granted, a later tap takes the else branch.
                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                } else {
                                    // insertImage stores the bitmap in MediaStore under the title
                                    // "TITRE" and returns a content URI string, or null on
                                    // failure, in which case no intent is started.
                                    String path = MediaStore.Images.Media.insertImage(getActivity().getApplicationContext().getContentResolver(), bitmap, "TITRE", null);
                                    if (path != null) {
                                        Uri imageUri = Uri.parse(path);
                                        send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        startActivity(send);
                                    }
                                }
                            }
                        }
                        return false;

                    } else if (actionItem.getId() == 98) {
                        // The "fragment_transaction" marker makes onPostExecute navigate to the
                        // video sequence instead of only refreshing it.
                        new send_request_alarmiddetailled().execute("fragment_transaction");
                        return false;

                    } else if (actionItem.getId() == 97) {
                        // An empty marker makes the record task return null, so RecordFragment
                        // gets no alarm_loop_sec argument.
                        new task_set_records().execute("");
                        return false;
                    }
                    return false;
                }
            });

        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }

        return view;
    }

    /* Lorsque le fragment devient visible, on relance la requête de détail de l'alarme et on met à jour les libellés */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.e(false, "ALARM HD", "setUserVisibleHint");

        // Only the transition to visible does work: the detail request runs with an empty marker,
        // so it refreshes available_video_sequence and colours the list row without navigating.
        if(isVisibleToUser){

            new send_request_alarmiddetailled().execute("");

            // Uses timeID already trimmed to yyyyMMddHHmmss, which matches the parser on the next
            // line.
            actual_title = timeID;

            try {
                SimpleDateFormat source = new SimpleDateFormat("yyyyMMddHHmmss");
                // Labels are set only while attached to an activity and when a time id exists; a
                // parse failure leaves them unchanged.
                if(getActivity() != null && actual_title != null) {
                    Date date = source.parse(actual_title);
                    // The pattern spells out the weekday and month names in the default locale,
                    // e.g. a time of 14:05:09 ends in ", 14:05:09".
                    String timestamp = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm:ss").format(date);
                    Logger.e(false, "ALARM HD", "onResume setUserVisibleHint " + timestamp);

                    if(alarm_name != null) {
                        txtview_alarme_timestamp.setVisibility(View.VISIBLE);
                        txtview_alarme_name.setVisibility(View.VISIBLE);
                        txtview_alarme_timestamp.setText(timestamp);
                        txtview_alarme_name.setText(alarm_name);
                    } else {
                        Logger.e(false, "ALARM HD", "txtview_alarme_timestamp - INVISIBLE");
                        txtview_alarme_timestamp.setVisibility(View.INVISIBLE);
                        txtview_alarme_name.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-disables the options menu each time the fragment resumes.
        setHasOptionsMenu(false);
    }

    /**
     * Récuperation de l'image de l'alarme via la page alarmsnapshot fournie par VXCore.
     */
    private void get_alarm_image() {
        String str_alarm = "alarmid=" + alarmID;
        String str_url = "";
        if(serveur_uri== null || serveur_connection_key == null){
            str_url = ServeurInfo.getInstance().getUri() +
                    "/bin/alarmsnapshot.php?" + str_alarm +
                    "&timeid=" + timeID +
                    "&session_id=" + ServeurInfo.getInstance().getConnectionKey();
        }else{
            str_url = serveur_uri +
                    "/bin/alarmsnapshot.php?" + str_alarm +
                    "&timeid=" + timeID +
                    "&session_id=" + serveur_connection_key;
        }
        // La clé de session n'est pas journalisée
        Logger.e(false, "ALARM HD", "get_alarm_image : " + str_url.substring(0, str_url.indexOf("&session_id=")));

        // The API flag chooses the loader: Glide fills the ImageView's drawable, while
        // ImageDownloader is used otherwise and its cache is cleared right after the call. The
        // share action relies on this same split.
        if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()) {
            Glide.with(getActivity().getApplicationContext()).load(str_url).into(image_hd);
        } else {
            ImageDownloader.getInstance().download(str_url, image_hd);
            ImageDownloader.getInstance().clearCache();
        }
    }

    /**
     * Runs after onCreateView, so the label views exist when the timestamp and name are set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e(false, "ALARM HD", "onActivityCreated " + timeID);

        try {
            SimpleDateFormat source = new SimpleDateFormat("yyyyMMddHHmmss");
            if(timeID != null) {
                // actual_title is overwritten only by a non-null timeID, so it keeps any earlier
                // value otherwise.
                actual_title = timeID;
            }
            if(actual_title != null) {
                // A parse failure is caught before get_alarm_image, so the snapshot still loads
                // without labels.
                Date date = source.parse(actual_title);
                String timestamp = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm:ss").format(date);
                Logger.e(false, "ALARM HD", "onActivityCreated Title " + actual_title);
                Logger.e(false, "ALARM HD", "onActivityCreated name " + alarm_name);

                if(alarm_name != null) {
                    txtview_alarme_timestamp.setVisibility(View.VISIBLE);
                    txtview_alarme_name.setVisibility(View.VISIBLE);
                    txtview_alarme_timestamp.setText(timestamp);
                    txtview_alarme_name.setText(alarm_name);
                } else {
                    Logger.e(false, "ALARM HD", "txtview_alarme_timestamp - INVISIBLE");
                    txtview_alarme_timestamp.setVisibility(View.INVISIBLE);
                    txtview_alarme_name.setVisibility(View.INVISIBLE);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        get_alarm_image();
    }

    /**
     * Cette task permet d'executer une requête HTTP dans un Thread parallèle.
     */
    private class send_request_alarmiddetailled extends AsyncTask<String, Integer, String> {

        /**
         * Picks the endpoint name from the API flag and calls it on the worker thread with the
         * alarm and time ids, against the override server or the singleton.
         */
        @Override
        protected String doInBackground(String... arg0) {
            JSONParser jParser = new JSONParser();
            String vxapi = "";
            if(ServeurInfo.getInstance().getApiVersion() != null && ServeurInfo.getInstance().isApiVersion()){
                vxapi = "alarmlogiddetailed";
            }else{
                vxapi = "logalarmid";
            }

            Logger.e(false, "ALARM HD", "send_request_alarmiddetailled :: GET VIDEOSEQUENCE");

            JSONObject json_req = null;
            if(serveur_uri == null || serveur_connection_key == null){
                json_req = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), vxapi, alarmID, timeID);
            }else{
                json_req = jParser.getJSONFromAPI(serveur_uri, serveur_connection_key, vxapi, alarmID, timeID);
            }

            // A null response leaves the previous available_video_sequence untouched.
            if (json_req != null) {
                available_video_sequence = jParser.videosequence_parse(json_req);
            }
            // Passes the caller's marker through as the result; only "fragment_transaction" leads
            // to navigation in onPostExecute.
            if(arg0[0].contains("fragment_transaction")){
                return "fragment_transaction";
            }else {
                return null;
            }
        }

        /**
         * Three cases when navigating: a sequence with status "ok" opens the video, a sequence
         * with another status schedules a retry, and no camera or no sequence falls back to
         * recordings.
         */
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if(result != null){
                if (associatedCam != null && available_video_sequence != null && available_video_sequence.getStatus().compareTo("ok") == 0) {
                    Logger.e(false, "ALARME HD", "[INFO] Set camera SEQUENCE");
                    FragmentAlarmeVideo fragmentVideo = new FragmentAlarmeVideo();
                    Bundle args = new Bundle();
                    args.putInt("alarm", alarmID);
                    args.putString("camera", associatedCam);
                    // The video fragment receives the sequence's own time id and media details,
                    // not this fragment's timeID.
                    args.putString("timeID", available_video_sequence.getTimeid());
                    args.putString("codec", available_video_sequence.getCodec());
                    args.putString("resolution", available_video_sequence.getResolution());
                    args.putString("fps", available_video_sequence.getFps());
                    args.putString("seconds", available_video_sequence.getSecond());
                    args.putString("size", available_video_sequence.getSize());
                    // The 15-second loop value is also given to RecordFragment when the recordings
                    // fallback comes from this path.
                    args.putInt("alarm_loop_sec", 15);
                    fragmentVideo.setArguments(args);

                    if(getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                        // Adding to the back stack lets Back return to this snapshot.
                        FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                        if(fragmentTransaction != null) {
                            fragmentTransaction.replace(container_id, fragmentVideo);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }

                } else if (associatedCam != null && available_video_sequence != null) {
                    if(getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_error_videosequence_loading), Toast.LENGTH_LONG).show();
                    }

                    if (new_video_timer != null) {
                        new_video_timer.cancel();
                    }
                    new_video_timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            new send_request_alarmiddetailled().execute("fragment_transaction");
                        }
                    };
                    new_video_timer.schedule(task, 3000);

                } else {
                    // The "videosequence" marker makes the record task add alarm_loop_sec to
                    // RecordFragment's arguments.
                    new task_set_records().execute("videosequence");
                }
            }
            // Runs for every result, navigating or not: each FragmentGlobalAlarmesSD in the
            // parent's fragment manager gets green at current_position.
            int color = Color.GREEN;

            if(getParentFragment() != null && getParentFragment().getFragmentManager() != null) {
                List<Fragment> fragmentList = getParentFragment().getFragmentManager().getFragments();
                if(fragmentList != null) {
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof FragmentGlobalAlarmesSD) {
                            FragmentGlobalAlarmesSD fragmentGlobalAlarmes = (FragmentGlobalAlarmesSD) fragment;
                            fragmentGlobalAlarmes.setColorToPosition(color, current_position);
                        }
                    }
                }
            }
        }
    }

    /**
     * @brief Cette task permet de charger les données d'une caméra en particulier dans un Thread parallèle.
     */
    private class task_set_records extends AsyncTask<String, Integer, String> {

        /**
         * Fetches the camera's recording streams, then fills any missing server, protocol or port
         * in ServeurInfo from serveur_uri.
         */
        protected String doInBackground(String... arg0) {
            get_available_streams();

            if (ServeurInfo.getInstance().getServeur() == null || ServeurInfo.getInstance().getProtocol() == null || ServeurInfo.getInstance().getPort() == null) {
                String ip = null;
                String port = null;

                if (serveur_uri.contains("http://")) {
                    String str_tmp = serveur_uri.replaceAll("http://", "");
                    ServeurInfo.getInstance().setProtocol("http");
                    ip = str_tmp;
                }

                if (serveur_uri.contains("https://")) {
                    String str_tmp = serveur_uri.replaceAll("https://", "");
                    ServeurInfo.getInstance().setProtocol("https");
                    ip = str_tmp;
                }

                if(ip != null) {
                    // "host:8443" splits into server "host" and port "8443"; without a colon
                    // neither is set, although the protocol already was.
                    String[] array = ip.split(":");
                    if (array.length > 1) {
                        ip = array[0];
                        ServeurInfo.getInstance().setServeur(ip);
                        port = array[1];
                        ServeurInfo.getInstance().setPort(port);
                    }
                }
            }

            // Passes the marker through as the result so onPostExecute knows whether to add the
            // loop argument.
            if(arg0[0].contains("videosequence")){
                return "videosequence";
            }else {
                return null;
            }
        }

        /**
         * Nothing is shown when rec_available_streams is null (no camera or no successful
         * request); an empty list shows the no-recording toast.
         */
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (rec_available_streams != null) {
                if (rec_available_streams.size() > 0) {
                    Logger.e(false, "ALARME HD", "[INFO] Set camera RECORD");
                    RecordFragment fragmentRecord = new RecordFragment();
                    Bundle args = new Bundle();
                    args.putInt("camera", Integer.valueOf(associatedCam));
                    args.putString("camera_name", "");
                    args.putInt("autoplay", 1);
                    args.putInt("is_alarm", 1);
                    // A non-null result means the task came from the video-sequence fallback.
                    if(result != null){
                        args.putInt("alarm_loop_sec", 15);
                    }

                    try {
                        SimpleDateFormat source = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date date = source.parse(timeID);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        // Starts playback 3 seconds before the alarm; Calendar carries borrows, so
                        // a time of 000001 becomes 235958 on the previous date.
                        cal.add(Calendar.SECOND, -3);
                        source = new SimpleDateFormat("yyyyMMdd");
                        String defined_timestamp = source.format(cal.getTime());
                        SimpleDateFormat date_format = new SimpleDateFormat("HHmmss");
                        String defined_timetamp_hhmmss = date_format.format(cal.getTime());
                        args.putString("record_date", defined_timestamp);
                        args.putString("record_time", defined_timetamp_hhmmss);
                        args.putInt("from_alarm", 1);

                        // The arguments are set before the transaction, and the new fragment is
                        // then marked visible so it starts without waiting for a pager.
                        if(getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                            fragmentRecord.setArguments(args);
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(container_id, fragmentRecord);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            fragmentRecord.setUserVisibleHint(true);
                        }

                    } catch (ParseException e) {
                        progress_bar.setVisibility(View.GONE);
                        if(getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_error_no_rec_video), Toast.LENGTH_SHORT).show();
                        }

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        progress_bar.setVisibility(View.GONE);
                        if(getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Error on loading stream.", Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    progress_bar.setVisibility(View.GONE);
                    if(getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_error_no_rec_video), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /* Create Data for Record */

    private void get_available_streams() {
        if (associatedCam == null) {
            return;
        }
        JSONParser jParser = new JSONParser();
        JSONObject json_req = null;
        if(serveur_uri==null || serveur_connection_key == null){
            // Requests the camvideorecstreams endpoint for the camera id parsed from
            // associatedCam.
            json_req = jParser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), "camvideorecstreams", Integer.valueOf(associatedCam), timeID);
        }else{
            json_req = jParser.getJSONFromAPI(serveur_uri, serveur_connection_key, "camvideorecstreams", Integer.valueOf(associatedCam), timeID);
        }

        // A null response keeps the previous list, so stale streams from an earlier call can still
        // drive navigation.
        if (json_req != null) {
            rec_available_streams = (ArrayList<Stream>) jParser.rec_streams_parse(json_req);
        }
    }

    /**
     * Left empty: no menu items are inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Left empty: nothing in the menu changes before display.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * Returning false means no menu item is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Any returning activity result cancels a pending video retry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (new_video_timer != null) {
            new_video_timer.cancel();
            new_video_timer.purge();
            new_video_timer = null;
        }
    }

    /**
     * Cancelling stops the pending retry from firing after the fragment is gone; purge drops
     * cancelled tasks from the timer queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(new_video_timer != null){
            new_video_timer.cancel();
            new_video_timer.purge();
            new_video_timer = null;
        }
    }

    /**
     * Stops the retry as soon as the fragment leaves the screen, so a later retry must be
     * triggered again by the user.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(new_video_timer != null){
            new_video_timer.cancel();
            new_video_timer.purge();
            new_video_timer = null;
        }
    }
}
