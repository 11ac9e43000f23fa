/*
 * Shows a high-definition snapshot for one smart-search result and offers to share it or to open
 * the recordings around that moment. onCreateView copies the search fields from the argument
 * Bundle, trims datetime to seconds, and builds a speed-dial with a share action and a recordings
 * action. onActivityCreated sets the activity title from the datetime and loads the snapshot into
 * the zoomable image view. The recordings action runs task_set_records, which fetches recording
 * streams and may fill missing server details in the ServeurInfo singleton on a background thread.
 * Its onPostExecute then swaps the container for a RecordFragment positioned just before the
 * result. rec_available_streams and available_video_sequence are written by background work and
 * read back on the main thread in onPostExecute.
 */
package com.melnevan.vxmobility.fragments.SmartSearch.HDNavigation;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeVideo;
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

import org.json.JSONObject;

public class FragmentSmartSearchResultHD extends Fragment {
    /**
     * Search criteria copied verbatim from the fragment arguments in onCreateView; cam_id,
     * videostream, objectposition and datetime feed the snapshot and recording requests.
     */
    private String min_obj_size, max_obj_size, obj_width, obj_height,obj_movement,matrix,videostream,objectposition;
    private String obj_directions,obj_colors,cam_id,starttime,searchtime, polygon, datetime;
    private String actual_title = null;
    private int alarmID;
    /**
     * When both are non-null they replace the ServeurInfo singleton's uri and key for the JSON API
     * calls; otherwise the singleton's values are used.
     */
    private String serveur_uri = null, serveur_connection_key = null;
    private ProgressBar progress_bar;
    /**
     * Set from the parsed alarm detail in send_request_alarmiddetailled's background step and read
     * in its onPostExecute; stays null if the request returned nothing.
     */
    private VideoSequence available_video_sequence = null;
    private TouchImageView image_hd;
    private SpeedDialView m_speed_dial_view;
    /**
     * Filled by get_available_streams on the background thread; null means no usable answer, which
     * task_set_records's onPostExecute treats as nothing to do.
     */
    private ArrayList<Stream> rec_available_streams;
    private ArrayList<VxCoreObject> _tmp_items = null;

    /**
     * Exposes the zoomable view so callers can read the snapshot it currently holds.
     */
    public TouchImageView get_image()
    {
        return this.image_hd;
    }
    public FragmentSmartSearchResultHD() {
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null, including datetime and cam_id used later.
        if(getArguments() != null)
        {
            alarmID = getArguments().getInt("alarm");
            this.serveur_uri = getArguments().getString("serveur_uri");
            this.serveur_connection_key = getArguments().getString("serveur_connection_key");
            this.cam_id=getArguments().getString("camera_id");
            this.starttime=getArguments().getString("starttime");
            this.searchtime=getArguments().getString("searchtime");
            this.polygon=getArguments().getString("polygon");
            this.min_obj_size=getArguments().getString("min_obj_size");
            this.max_obj_size=getArguments().getString("max_obj_size");
            this.obj_width=getArguments().getString("obj_width");
            this.obj_height=getArguments().getString("obj_height");
            this.obj_directions=getArguments().getString("obj_directions");
            this.obj_colors=getArguments().getString("obj_colors");
            this.obj_movement=getArguments().getString("obj_movement");
            this.matrix=getArguments().getString("matrix");
            this.videostream = getArguments().getString("videostream");
            this.objectposition = getArguments().getString("objectposition");
            this.datetime =  getArguments().getString("datetime");
        }
        //Suppression des millisecondes du datetime (yyyyMMddHHmmss)
        SimpleDateFormat formaterOld = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Drops the milliseconds: a 17-digit yyyyMMddHHmmssSSS value is reformatted to its first
        // 14 digits. A value that does not fit the longer pattern fails to parse, and datetime is
        // kept unchanged.
        try {
            Date date_tmp = formaterOld.parse(this.datetime);
            SimpleDateFormat formaterNewONLY = new SimpleDateFormat("yyyyMMddHHmmss");
            this.datetime =  formaterNewONLY.format(date_tmp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.detail_fragment_smartsearch_result_hd, container, false);
        this.image_hd = (TouchImageView)view.findViewById(R.id.smartsearch_result_hd);
        // The view stays visible even while empty; the image is loaded later in get_alarm_image.
        this.image_hd.setVisibility(View.VISIBLE);

        progress_bar = (ProgressBar)view.findViewById(R.id.marker_progress);
        progress_bar.setVisibility(View.GONE);
        // Resets the shared HD zoom flag on the singleton each time this view is built.
        ServeurInfo.getInstance().setVxAlarmHDzoom(false);
        try {
                this.m_speed_dial_view = (SpeedDialView) view.findViewById(R.id.speedDial);
                this.m_speed_dial_view.setOrientation(LinearLayout.VERTICAL);
                this.m_speed_dial_view.setExpansionMode(1);
                // The ids 99 and 98 given to the two action items are what the listener below
                // compares to pick the share or recordings branch.
                final SpeedDialActionItem actionItem_share = new SpeedDialActionItem.Builder(99, android.R.drawable.ic_menu_share)
                        .setFabBackgroundColor(this.getResources().getColor(R.color.mdtp_light_gray, null))
                        .setLabel("Partager")
                        .setLabelColor(Color.WHITE)
                        .setLabelBackgroundColor(this.getResources().getColor(R.color.mdtp_transparent_black, null))
                        .setLabelClickable(false)
                        .create();
                this.m_speed_dial_view.addActionItem(actionItem_share);

                final SpeedDialActionItem actionItem_rec = new SpeedDialActionItem.Builder(98, R.drawable.ic_rec)
                        .setFabBackgroundColor(this.getResources().getColor(R.color.mdtp_light_gray, null))
                        .setLabel("Enregistrements")
                        .setLabelColor(Color.WHITE)
                        .setLabelBackgroundColor(this.getResources().getColor(R.color.mdtp_transparent_black, null))
                        .setLabelClickable(false)
                        .create();
                this.m_speed_dial_view.addActionItem(actionItem_rec);

                this.m_speed_dial_view.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
                    @Override
                    public boolean onActionSelected(SpeedDialActionItem speedDialActionItem) {
                        // Share branch: builds a JPEG send intent whose subject carries the
                        // activity title when an activity is attached.
                        if (speedDialActionItem.getId() == 99) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/jpeg");

                            if (getActivity() != null) {
                                share.putExtra(Intent.EXTRA_SUBJECT, "VXCore Alarme " +  getActivity().getTitle());
                            } else {
                                share.putExtra(Intent.EXTRA_SUBJECT, "VXCore Alarme");
                            }

                            Drawable drawable = image_hd.getDrawable();
                            Bitmap bmp = null;
                            // With the API flag set, the bitmap is taken only when the drawable is
                            // a BitmapDrawable; any other drawable leaves bmp null, and nothing is
                            // shared. Without the flag, the TouchImageView's own getBitmap is
                            // used.
                            if(ServeurInfo.getInstance().getApiVersion() !=null && ServeurInfo.getInstance().isApiVersion()) {
                                if (drawable instanceof BitmapDrawable) {
                                    bmp = ((BitmapDrawable) drawable).getBitmap();
                                }
                            }
                            else
                            {
                                bmp = image_hd.getBitmap();
                            }

                            if (getActivity() != null) {
                                // When write permission is missing, this tap only requests it and
                                // shares nothing; a later tap after permission is granted reaches
                                // the else branch.
                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(),new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
                                } else {
                                    // insertImage stores the bitmap in the media store and returns
                                    // its URI as a string. A null bitmap or a null return leaves
                                    // path null, and no share chooser is started.
                                    String path = bmp != null ? MediaStore.Images.Media.insertImage(getActivity().getApplicationContext().getContentResolver(), bmp, "TITRE", null) : null;
                                    if (path != null) {
                                        Uri imageUri = Uri.parse(path);
                                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        startActivity(share);
                                    }
                                }
                            }
                        }
                        else if (speedDialActionItem.getId() == 98)
                        {
                            // Recordings branch: the empty-string parameter is not read by
                            // task_set_records, which does its network work off the main thread.
                            new task_set_records().execute("");
                        }

                        return false;
                    }
                });
        } catch (IndexOutOfBoundsException | NullPointerException exception) {
            exception.printStackTrace();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Logs every visibility change; only a change to visible updates the title.
        Logger.e(false, "ALARM HD", "setUserVisibleHint " + isVisibleToUser);

        if(isVisibleToUser) {
            // Uses datetime already trimmed to 14 digits in onCreateView. If datetime is still
            // null, the title is left as it is.
            this.actual_title = this.datetime;
            try {
                if(getActivity() != null) {
                    if(this.actual_title != null) {
                        SimpleDateFormat formaterOld = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date date_tmp;
                        date_tmp = formaterOld.parse(this.actual_title);
                        // Reformats yyyyMMddHHmmss into the full weekday, day, month name, year
                        // and time, using the default locale.
                        SimpleDateFormat formaterNew = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm:ss");
                        String date_formatted = formaterNew.format(date_tmp);
                        getActivity().setTitle(date_formatted);
                    }
                }
            }catch(ParseException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Builds the snapshot URL from the singleton's uri and key, not from serveur_uri. Camera,
     * stream, datetime and object position are appended as they are, so a null field appears as
     * the text "null".
     */
    private void get_alarm_image()
    {
        String url = ServeurInfo.getInstance().getUri() + "/cgi-bin/vxsnapshot?key=" + ServeurInfo.getInstance().getConnectionKey() + "&camid=" + this.cam_id;
        url += "&videostream=" + this.videostream;
        url += "&datetime=" + this.datetime;
        url += "&objectposition=" + this.objectposition;

        // With the API flag set, Glide loads the URL into the view. Otherwise ImageDownloader
        // downloads it and its cache is cleared right after the call.
        if(ServeurInfo.getInstance().getApiVersion() !=null && ServeurInfo.getInstance().isApiVersion()) {
            Glide.with(getActivity().getApplicationContext()).load(url).into(this.image_hd);
        }else{
            ImageDownloader.getInstance().download(url,this.image_hd);
            ImageDownloader.getInstance().clearCache();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // actual_title is set only by an earlier visible hint, so on a first creation the
            // title may stay unchanged here.
            if(this.actual_title != null) {
                SimpleDateFormat formaterOld = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date_tmp = formaterOld.parse(this.actual_title);
                SimpleDateFormat formaterNew = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm:ss");
                String date_formatted = formaterNew.format(date_tmp);
                getActivity().setTitle(date_formatted);
            }
        }catch(ParseException ex)
        {
            ex.printStackTrace();
        }
        // The snapshot is requested on every onActivityCreated, after the view from onCreateView
        // exists.
        get_alarm_image();
    }

    /**
     * Called from task_set_records's background step, so the network request runs off the main
     * thread.
     */
    private void get_available_streams()
    {
        JSONParser json_parser = new JSONParser();
        JSONObject json_available_streams = null;
        if(this.serveur_uri != null && this.serveur_connection_key != null)
        {
            // Integer.valueOf throws NumberFormatException if cam_id is null or not numeric;
            // datetime is sent in the 14-digit form.
            json_available_streams = json_parser.getJSONFromAPI(this.serveur_uri, this.serveur_connection_key,"camvideorecstreams",Integer.valueOf(this.cam_id), this.datetime);
        }
        else {
            json_available_streams = json_parser.getJSONFromAPI(ServeurInfo.getInstance().getUri(),ServeurInfo.getInstance().getConnectionKey(),"camvideorecstreams",Integer.valueOf(this.cam_id), this.datetime);
        }
        // A null answer leaves the previous list in place, so a list from an earlier tap can be
        // reused.
        if(json_available_streams !=null) {
            this.rec_available_streams = (ArrayList<Stream>) json_parser.rec_streams_parse(json_available_streams);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Fetches the alarm's video sequence details in the background and, when asked, opens the
     * alarm video fragment with them.
     */
    private class send_request_alarmiddetailled extends AsyncTask<String, Integer, String> {
        //ce code sera exécuté en arrière-plan;
        @Override
        protected String doInBackground(String... params) {
            JSONParser json_parser = new JSONParser();
            JSONObject json_available_video_sequence = null;

            String text_request = "alarmlogiddetailed";
            // The API method name depends on the server API flag: alarmlogiddetailed when it is
            // set, logalarmid otherwise.
            if(!(ServeurInfo.getInstance().getApiVersion() !=null && ServeurInfo.getInstance().isApiVersion())) {
                text_request = "logalarmid";
            }

            if(FragmentSmartSearchResultHD.this.serveur_uri != null && FragmentSmartSearchResultHD.this.serveur_connection_key != null) {
                json_available_video_sequence = json_parser.getJSONFromAPI(FragmentSmartSearchResultHD.this.serveur_uri, FragmentSmartSearchResultHD.this.serveur_connection_key, text_request, FragmentSmartSearchResultHD.this.alarmID, FragmentSmartSearchResultHD.this.datetime);
            }else{
                json_available_video_sequence = json_parser.getJSONFromAPI(ServeurInfo.getInstance().getUri(), ServeurInfo.getInstance().getConnectionKey(), text_request, FragmentSmartSearchResultHD.this.alarmID, FragmentSmartSearchResultHD.this.datetime);
            }

            if(json_available_video_sequence != null) {
                available_video_sequence = json_parser.videosequence_parse(json_available_video_sequence);
            }
            // Only a first parameter containing "fragment_transaction" yields a non-null result;
            // any other call just refreshes available_video_sequence without navigating.
            if (params[0].contains("fragment_transaction")) //Change fragment
                return "fragment_transaction";
            return null;
        }
        @Override
        //en utilisant le résultat de la méthode doInBackground, cette méthode sera exécutée dans le thread principal
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // Navigation needs both a camera id and a parsed sequence. The sequence's time id,
                // codec, resolution, fps, length and size are passed on as strings.
                if(cam_id != null && available_video_sequence != null) {
                    FragmentAlarmeVideo fragment_alarme_video_fragment = new FragmentAlarmeVideo();
                    Bundle args = new Bundle();
                    args.putInt("alarm", alarmID);
                    args.putString("camera", cam_id);
                    args.putString("timeID", available_video_sequence.getTimeid());
                    args.putString("codec", available_video_sequence.getCodec());
                    args.putString("resolution", available_video_sequence.getResolution());
                    args.putString("fps", available_video_sequence.getFps());
                    args.putString("seconds", available_video_sequence.getSecond());
                    args.putString("size", available_video_sequence.getSize());
                    fragment_alarme_video_fragment.setArguments(args);
                    // Replaces the content of cameras_container and adds the step to the back
                    // stack, so Back returns to this snapshot.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.cameras_container, fragment_alarme_video_fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                else{
                    if(getActivity() != null) {
                        // Information vidéo de l'alarme non trouvée
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_error_no_rec_video), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Looks up the camera's recording streams at the result time and opens RecordFragment when at
     * least one exists.
     */
    private class task_set_records extends AsyncTask<String, Integer, String> {
        //ce code sera exécuté en arrière-plan;
        @Override
        protected String doInBackground(String... params) {

            FragmentSmartSearchResultHD.this.get_available_streams();

            //Info Object ServeurInfo
            if((ServeurInfo.getInstance().getServeur() ==null || ServeurInfo.getInstance().getProtocol()==null || ServeurInfo.getInstance().getPort()==null) && FragmentSmartSearchResultHD.this.serveur_uri != null)
            {
                // Fills the singleton only when its server, protocol or port is missing and this
                // fragment received its own serveur_uri.
                String SERVER = null;
                String PROTOCOL = null;
                String PORT = null;

                String patternhttp = "http://";
                String patternhttps = "https://";

                if (FragmentSmartSearchResultHD.this.serveur_uri.contains(patternhttp)){
                    String server_uri_pur = FragmentSmartSearchResultHD.this.serveur_uri.replaceAll(patternhttp,"");
                    PROTOCOL="http";
                    ServeurInfo.getInstance().setProtocol(PROTOCOL);
                    SERVER = server_uri_pur;
                }

                if (FragmentSmartSearchResultHD.this.serveur_uri.contains(patternhttps)){
                    String server_uri_pur = FragmentSmartSearchResultHD.this.serveur_uri.replaceAll(patternhttps,"");
                    PROTOCOL="https";
                    ServeurInfo.getInstance().setProtocol(PROTOCOL);
                    SERVER = server_uri_pur;
                }
                if (SERVER != null) {
                    //On Recupere tout ca : SERVER=203.0.113.66:222
                    String[] arrSplit = SERVER.split(":");
                    // "host:8443" splits into server "host" and port "8443". Without a colon,
                    // neither value is stored, although the protocol already was.
                    if(arrSplit.length > 1) {
                        SERVER = arrSplit[0];
                        ServeurInfo.getInstance().setServeur(SERVER);
                        PORT = arrSplit[1];
                        ServeurInfo.getInstance().setPort(PORT);
                    }
                }
            }

        return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null list, from a failed request, does nothing here: no fragment and no toast.
            if(FragmentSmartSearchResultHD.this.rec_available_streams != null) {
                if( FragmentSmartSearchResultHD.this.rec_available_streams.size() > 0) {
                    RecordFragment fragment = new RecordFragment();
                    Bundle args = new Bundle();
                    // The camera id is passed as an int, so cam_id must be numeric here too.
                    args.putInt("camera", Integer.valueOf(FragmentSmartSearchResultHD.this.cam_id));
                    args.putString("camera_name", "");
                    args.putInt("autoplay", 1);
                    args.putInt("is_alarm", 1);
                    args.putInt("from_alarm", 1);

                    String datetime_format_from_alarm = "yyyyMMddHHmmss";
                    SimpleDateFormat alarm_date = new SimpleDateFormat(datetime_format_from_alarm);

                    try {
                        // Starts playback three seconds before the result. A time of 120002
                        // becomes record_time 115959, and a time of 000001 also moves record_date
                        // back one day through Calendar.
                        Date date = alarm_date.parse(FragmentSmartSearchResultHD.this.datetime);
                        Calendar calendar_of_datetime_alarm=Calendar.getInstance();
                        calendar_of_datetime_alarm.setTime(date);
                        calendar_of_datetime_alarm.add(Calendar.SECOND,-3);
                        SimpleDateFormat date_to_set = new SimpleDateFormat("yyyyMMdd");
                        args.putString("record_date",date_to_set.format(calendar_of_datetime_alarm.getTime()) );
                        date_to_set = new SimpleDateFormat("HHmmss");
                        args.putString("record_time", date_to_set.format(calendar_of_datetime_alarm.getTime()) );

                        fragment.setArguments(args);
                        if (getActivity() != null) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.cameras_container, fragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        // The visibility hint is given to the new fragment even when no activity
                        // was available for the transaction.
                        fragment.setUserVisibleHint(true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparsable datetime hides the progress bar and shows the same
                        // no-video message as an empty stream list.
                        FragmentSmartSearchResultHD.this.progress_bar.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            // Information vidéo de l'alarme non trouvée
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_error_no_rec_video), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else{
                    // An empty stream list means no recording for this moment, so the user gets
                    // the no-video toast.
                    FragmentSmartSearchResultHD.this.progress_bar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        // Information vidéo de l'alarme non trouvée
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_error_no_rec_video), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

}
