/*
 * Shows two camera streams side by side, each drawn into its own SurfaceView by a VXStreamParser.
 * onCreateView inflates the layout and clears the surface fields and the setup marker. Once
 * setUserVisibleHint has made the fragment visible, onResume looks up both surfaces and calls
 * setupActivity for cameras 1 and 2. setupActivity picks a profile and stream for the camera from
 * the ServeurInfo singleton, builds the request path and registers a surface callback that starts
 * the parser once the surface exists. build_url repeats the same selection but returns a full URL
 * built on the server URI, and the stream_id field carries the last chosen stream between these
 * calls.
 */
package com.melnevan.vxmobility.fragments.display.multiview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.display.PlayerViewMultiDisplay;
import com.melnevan.vxmobility.fragments.display.VXStreamParser;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.Profiles;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

public class FragmentMultiview extends Fragment {

  /**
   * Codec size string of the most recently chosen stream, such as "1280x720". It is written only
   * after the string has split on "x" into two non-empty parts.
   */
  private String current_codecsize;
  private boolean disconnected;

  private PlayerViewMultiDisplay playerView_1;
  private PlayerViewMultiDisplay playerView_2;
  private PlayerViewMultiDisplay playerView_3;
  private PlayerViewMultiDisplay playerView_4;

  long playbackPosition;
  int currentWindow;
  boolean playWhenReady;

  private View selfView;

  private JSONParser parser;
  private SurfaceView surfaceView_1;
  private SurfaceView surfaceView_2;

  /**
   * Stream id chosen by the last build_url or setupActivity call, and -1 until one succeeds. The
   * next camera with no matching profile tries it first, so setting up camera 1 shapes the first
   * guess for camera 2.
   */
  private int stream_id=-1;

  /**
   * Reset to null in onCreateView, so each new view hierarchy is set up again on the next visible
   * resume. No thread is started or joined through this field.
   */
  private Thread playerview_thread=null;
  /**
   * Set only by setUserVisibleHint. While it is false, onResume skips setup, so streams start only
   * after the fragment has been shown to the user.
   */
  private boolean is_view_visible=false;
  private LayoutInflater inflater;

  /**
   * Inflates the two-surface layout without attaching it to the container. Clears the surfaces and
   * the setup marker so that onResume looks them up again in this new view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setHasOptionsMenu(false);

    Logger.e(false, "FragmentMultiview", "onCreateView");
    Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "Create", ServeurInfo.getInstance().get_is_debug());

    selfView = inflater.inflate(R.layout.activity_multidisplay, container, false);

    this.inflater = inflater;

    disconnected = false;

    Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "Create Parser", ServeurInfo.getInstance().get_is_debug());
    parser = new JSONParser();

    surfaceView_1 = null;
    surfaceView_2 = null;
    playerview_thread = null;

    return selfView;
  }

  /**
   * Records visibility for onResume and does not start or stop streams by itself. A fragment that
   * becomes visible after it has resumed waits for the next onResume.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    Logger.e(false, "CAMERAS", "setUserVisibleHint :: " + isVisibleToUser);
    is_view_visible = isVisibleToUser;

    if (isVisibleToUser){
      getActivity();
    }
  }

  @Override
  public void onResume() {
    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Resume", ServeurInfo.getInstance().get_is_debug());
    Logger.e(false, "CAMERAS", "onResume");

    // Both conditions are needed. The marker stops every resume from registering another surface
    // callback, and so another parser. The visibility flag holds back setup for a hidden page.
    if (playerview_thread == null && is_view_visible) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      // Each surface field must be assigned before its setupActivity call, because setupActivity
      // reads surfaceView_1 or surfaceView_2 when it registers the callback.
      surfaceView_1 = (SurfaceView) selfView.findViewById(R.id.surfaceview_1);
      setupActivity(1, -1, 1);
      surfaceView_2 = (SurfaceView) selfView.findViewById(R.id.surfaceview_2);
      setupActivity(2, -1, 2);
      // marks both views as set up for this view hierarchy
      playerview_thread = Thread.currentThread();
    }

    super.onResume();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "Orientation changed", ServeurInfo.getInstance().get_is_debug());

    super.onConfigurationChanged(newConfig);
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "DESTROY", ServeurInfo.getInstance().get_is_debug());
  }

  @Override
  public void onStop() {
    Logger.v(getActivity().getApplicationContext(), "MULTIVIEW", "On Stop", ServeurInfo.getInstance().get_is_debug());
    super.onStop();
  }

  /**
   * Returns a full camera URL for the entry at index camera_id in the server's object list.
   * Returns null when the chosen stream has no usable codec or codec size. The camera is taken by
   * list position and cast directly, so the entry there must be a Cameras.
   */
  private String build_url(int camera_id){
    int streamid = -1;
    String serverName = null;
    String protocol = null;
    String port = null;
    String key = null;

    String uri = ServeurInfo.getInstance().getUri();
    serverName =ServeurInfo.getInstance().getServeur();
    protocol = ServeurInfo.getInstance().getProtocol();
    port = ServeurInfo.getInstance().getPort();
    key = ServeurInfo.getInstance().getConnectionKey();

    Cameras cameras = null;

    String profile_id = null;
    String profile_fps = null;

    cameras = (Cameras) ServeurInfo.getInstance().getVxlist().get(camera_id);

    // With profiles present, the configured quality (default "MOBILE") is matched by profile name.
    // The loop does not stop early, so the last matching profile wins.
    if (cameras.getProfiles() != null){
      if(cameras.getProfiles().size() > 0){
        String current_quality = null;
        if (ServeurInfo.getInstance().getQuality() != null){
          current_quality = ServeurInfo.getInstance().getQuality();
        }

        if (current_quality == null){
          current_quality = "MOBILE";
        }

        if (current_quality != null) {
          for (Profiles p : cameras.getProfiles()) {
            if (p.getProfile().compareTo(current_quality) == 0) {
              profile_id = p.getId();
              profile_fps = p.getFps();
            }
          }
        }
      }

      // Fallback when no profile matched the quality: MOBILE always overrides, while WAN or LAN is
      // taken only if nothing was picked before it. For example, profiles [LAN 5, WAN 7, MOBILE 9]
      // end with 9, and [WAN 7, LAN 5] end with 7.
      if(profile_id == null){
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Profile size : "+cameras.getProfiles().size(), ServeurInfo.getInstance().get_is_debug());
        for (Profiles p : cameras.getProfiles()){
          Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Profile : "+p.getProfile()+ " : "+p.getId(), ServeurInfo.getInstance().get_is_debug());

          if (p.getProfile().compareTo("MOBILE") == 0){
            profile_id = p.getId();
            profile_fps = p.getFps();
          } else if (p.getProfile().compareTo("WAN") == 0){
            if (profile_id == null){
              profile_id = p.getId();
              profile_fps = p.getFps();
            }
          } else if (p.getProfile().compareTo("LAN") == 0){
            if (profile_id == null){
              profile_id = p.getId();
              profile_fps = p.getFps();
            }
          }
        }
      }
    }

    // With no profile chosen, the stream remembered from the previous call is tried next. It may
    // belong to another camera; then the stream loop finds no match and the first-stream fallback
    // below applies.
    if (profile_id == null){
      if (stream_id != -1) {
        profile_id = String.valueOf(stream_id);
      }
    }

    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Stream : "+profile_id, ServeurInfo.getInstance().get_is_debug());
    // Last resort for the id is the first stream's id. When the camera has no streams it is "-1",
    // which makes the loop below accept every stream.
    if (profile_id == null || profile_id.isEmpty()) {
      if(cameras.getStreams().size() > 0) {
        profile_id = String.valueOf(cameras.getStreams().get(0).getId());
      }
      else{
        profile_id = "-1";
      }
    }

    String codec = null;

    // With a real id, only the stream with that id is taken, and Integer.valueOf throws
    // NumberFormatException if the profile id is not numeric. With "-1", each stream overwrites
    // the choice, so the last stream wins.
    for (Stream s : cameras.getStreams()){
      Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Streams size : "+cameras.getStreams().size(), ServeurInfo.getInstance().get_is_debug());
      if (profile_id.compareTo("-1") != 0) {
        if (s.getId() == Integer.valueOf(profile_id).intValue()) {
          Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Stream "+profile_id+": " + s.getCodec() + " : " + s.getCodecsize(), ServeurInfo.getInstance().get_is_debug());
          codec = s.getCodec();
          String[] wh = s.getCodecsize().split("x");
          // The codec size must split on "x" into two non-empty parts. "640x480" passes, while
          // "640x" yields one part and "x480" an empty first part, and both make the method return
          // null.
          if (wh.length < 2 || wh[0].isEmpty() || wh[1].isEmpty()) {
            return null;
          }

          current_codecsize = s.getCodecsize();
          streamid = s.getId();
          stream_id = s.getId();
        }
      } else {
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "-1 Stream : " + s.getCodec() + " : " + s.getCodecsize(), ServeurInfo.getInstance().get_is_debug());

        codec = s.getCodec();
        String[] wh = s.getCodecsize().split("x");
        if (wh.length < 2 || wh[0].isEmpty() || wh[1].isEmpty()) {
          return null;
        }

        current_codecsize = s.getCodecsize();
        streamid = s.getId();
        stream_id = s.getId();
      }
    }
    // No stream matched the id, so the first stream in the camera's list is used instead.
    if (streamid == -1){
      Stream s = cameras.getStreams().get(0);
      codec = s.getCodec();
      String[] wh = s.getCodecsize().split("x");
      if (wh.length < 2 || wh[0].isEmpty() || wh[1].isEmpty()){
        return null;
      }

      current_codecsize = s.getCodecsize();
      streamid = s.getId();
      stream_id = s.getId();
    }

    String url = null;
    url = uri+"/cgi-bin/camera";
    if (codec == null){
      return null;
    }

    if (codec.isEmpty()){
      return null;
    }

    // The stream id is appended directly to the proxy value, so stream 3 gives
    // "?resolution=proxy3". The frame rate is added only for MJPEG streams with a non-empty
    // profile fps.
    url+="?resolution=proxy";
    url+=streamid;
    if (profile_fps != null){
      if (codec.compareTo("MJPEG") == 0){
        if (!profile_fps.isEmpty()){
          url += "&fps="+profile_fps;
        }
      }
    }

    url+="&key="+key;
    url+="&id="+cameras.getId();

    // Both log lines replace the connection key with asterisks before writing the URL.
    Logger.e(false, "CAMERAS", "URL : "+ url.replace("&key="+key, "&key=***"));
    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "URL : "+ url.replace("&key="+key, "&key=***"), ServeurInfo.getInstance().get_is_debug());

    return url;

  }

  /**
   * Chooses the stream for the camera whose id equals camera_id, using the same profile and stream
   * rules as build_url. It then registers a callback on surface 1 or 2 that starts playback. Every
   * path returns null; playback begins only when the surface is created.
   */
  private Thread setupActivity(int tag, int requested_stream_id, int camera_id) {
    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Setup activity", ServeurInfo.getInstance().get_is_debug());
    int streamid = -1;
    String serverName = null;
    String key = null;

    Cameras cameras = null;

    String profile_id = null;
    String profile_fps = null;

    ServeurInfo.getInstance().getUri();
    serverName =ServeurInfo.getInstance().getServeur();
    String protocol = ServeurInfo.getInstance().getProtocol();
    String port = ServeurInfo.getInstance().getPort();
    key = ServeurInfo.getInstance().getConnectionKey();


    // The camera is found by id among the Cameras entries of the list; other object types are
    // skipped, and with duplicate ids the last one wins. With no match, setup ends and no callback
    // is registered.
    if (ServeurInfo.getInstance().getVxlist() != null) {
      for (VxCoreObject obj : ServeurInfo.getInstance().getVxlist()) {
        if (obj instanceof Cameras) {
          Cameras c = (Cameras) obj;
          if (c.getId() == camera_id) {
            cameras = c;
          }
        }
      }
    }


    if (cameras == null){
      return null;
    }

    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "get quality", ServeurInfo.getInstance().get_is_debug());
    if (cameras.getProfiles() != null){
      if(cameras.getProfiles().size() > 0) {
        String current_quality = null;
        if (ServeurInfo.getInstance().getQuality() != null) {
          current_quality = ServeurInfo.getInstance().getQuality();
        }

        if (current_quality == null) {
          current_quality = "MOBILE";
        }

        if (current_quality != null) {
          for (Profiles p : cameras.getProfiles()) {
            if (p.getProfile().compareTo(current_quality) == 0) {
              profile_id = p.getId();
              profile_fps = p.getFps();
            }
          }
        }
      }

      if(profile_id == null){
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Profile size : "+cameras.getProfiles().size(), ServeurInfo.getInstance().get_is_debug());
        for (Profiles p : cameras.getProfiles()){
          Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Profile : "+p.getProfile()+ " : "+p.getId(), ServeurInfo.getInstance().get_is_debug());

          if (p.getProfile().compareTo("MOBILE") == 0){
            profile_id = p.getId();
            profile_fps = p.getFps();
          } else if (p.getProfile().compareTo("WAN") == 0){
            if (profile_id == null){
              profile_id = p.getId();
              profile_fps = p.getFps();
            }
          } else if (p.getProfile().compareTo("LAN") == 0){
            if (profile_id == null){
              profile_id = p.getId();
              profile_fps = p.getFps();
            }
          }
        }
      }
    }

    // Same fallback chain as build_url: the remembered stream_id, then the first stream id, then
    // "-1".
    if (profile_id == null){
      if (stream_id != -1) {
        profile_id = String.valueOf(stream_id);
      }
    }

    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Stream : "+profile_id, ServeurInfo.getInstance().get_is_debug());
    if (profile_id == null || profile_id.isEmpty()) {
      if(cameras.getStreams().size() > 0) {
        profile_id = String.valueOf(cameras.getStreams().get(0).getId());
      }
      else{
        profile_id = "-1";
      }
    }

    String url = null;
    String[] wh = null;

    String codec = null;
    for (Stream s : cameras.getStreams()){
      Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Streams size : "+cameras.getStreams().size(), ServeurInfo.getInstance().get_is_debug());
      if (profile_id.compareTo("-1") != 0) {
        if (s.getId() == Integer.valueOf(profile_id).intValue()) {
          Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Stream "+profile_id+": " + s.getCodec() + " : " + s.getCodecsize(), ServeurInfo.getInstance().get_is_debug());
          codec = s.getCodec();
          // wh keeps the split size of the chosen stream, and is captured later as the width and
          // height passed to the parser.
          wh = s.getCodecsize().split("x");
          if (wh.length < 2 || wh[0].isEmpty() || wh[1].isEmpty()) {
            return null;
          }

          current_codecsize = s.getCodecsize();
          streamid = s.getId();
          stream_id = s.getId();
        }
      } else {
        Logger.v(getActivity().getApplicationContext(), "DISPLAY", "-1 Stream : " + s.getCodec() + " : " + s.getCodecsize(), ServeurInfo.getInstance().get_is_debug());

        codec = s.getCodec();
        wh = s.getCodecsize().split("x");
        if (wh.length < 2 || wh[0].isEmpty() || wh[1].isEmpty()) {
          return null;
        }

        current_codecsize = s.getCodecsize();
        streamid = s.getId();
        stream_id = s.getId();
      }
    }
    if (streamid == -1){
      // An empty stream list ends setup here, before get(0) is reached.
      if (cameras.getStreams().isEmpty()){
        return null;
      }
      Stream s = cameras.getStreams().get(0);
      codec = s.getCodec();
      wh = s.getCodecsize().split("x");
      if (wh.length < 2 || wh[0].isEmpty() || wh[1].isEmpty()){
        return null;
      }

      current_codecsize = s.getCodecsize();
      streamid = s.getId();
      stream_id = s.getId();
    }

    // path only: server, protocol and port are handed to the parser separately
    url = "/cgi-bin/camera";
    if (codec == null){
      return null;
    }

    if (codec.isEmpty()){
      return null;
    }

    url+="?resolution=proxy";
    url+=streamid;
    if (profile_fps != null){
      if (codec.compareTo("MJPEG") == 0){
        if (!profile_fps.isEmpty()){
          url += "&fps="+profile_fps;
        }
      }
    }

    url+="&key="+key;
    url+="&id="+cameras.getId();

    Logger.e(false, "CAMERAS", "URL : "+ url.replace("&key="+key, "&key=***"));
    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "URL : "+ url.replace("&key="+key, "&key=***"), ServeurInfo.getInstance().get_is_debug());

    final String fullUrl = url;

    Logger.v(getActivity().getApplicationContext(), "DISPLAY", "Player Thread", ServeurInfo.getInstance().get_is_debug());

    DisplayMetrics displayMetrics = new DisplayMetrics();

    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // Codec names for the parser: MJPEG maps to "mjpeg", MPEG4 to "mpeg4", H.265 to "hevc", and
    // any other codec string to "libx264". Tags other than 1 and 2 register nothing.
    String codec_name = "mjpeg";
    if (tag == 1) {
      if (codec.compareTo("MJPEG") != 0) {
        if (codec.compareTo("MPEG4") == 0) {
          codec_name = "mpeg4";
        } else if (codec.compareTo("H.265") == 0) {
          codec_name = "hevc";
        } else {
          codec_name = "libx264";
        }
      }

      if (port != null){
        Integer.valueOf(port).intValue();
      }

      // The holder and the values below are captured as final locals. The callback may run after
      // this method returns, and it must see this camera's choices even if the stream_id field has
      // changed by then.
      final SurfaceHolder viewHolder = surfaceView_1.getHolder();
      final String serverCopy = serverName;
      final String codecNameCopy = codec_name;
      final String[] codecSizeCopy = wh;

      viewHolder.addCallback(new SurfaceHolder.Callback() {
        // Runs on each surface creation and starts a new parser each time. Width and height are
        // parsed from the codec size parts checked above, and a non-numeric part throws here.
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
          Logger.e(false, "PLAYERVIEWMULTI", "1 : start VXStreamParser :: "+codecSizeCopy[0]+"x"+codecSizeCopy[1]);

          VXStreamParser vxStreamParser = new VXStreamParser(protocol, serverCopy, port, fullUrl, false, codecNameCopy, false);
          // The parser's camera_id is fixed to this surface's tag rather than taken from
          // cameras.getId().
          vxStreamParser.camera_id = "1";
          vxStreamParser.codecWidth = Integer.valueOf(codecSizeCopy[0]);
          vxStreamParser.codecHeight = Integer.valueOf(codecSizeCopy[1]);
          vxStreamParser.surface = viewHolder.getSurface();
          vxStreamParser.start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
      });

    } else if (tag == 2) {
      if (codec.compareTo("MJPEG") != 0) {
        if (codec.compareTo("MPEG4") == 0) {
          codec_name = "mpeg4";
        } else if (codec.compareTo("H.265") == 0) {
          codec_name = "hevc";
        } else {
          codec_name = "libx264";
        }
      }
      if (port != null){
        Integer.valueOf(port).intValue();
      }

      // Mirrors the tag 1 branch, but binds to surfaceView_2 and labels the parser "2".
      final SurfaceHolder viewHolder = surfaceView_2.getHolder();
      final String serverCopy = serverName;
      final String codecNameCopy = codec_name;
      final String[] codecSizeCopy = wh;

      viewHolder.addCallback(new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
          Logger.e(false, "PLAYERVIEWMULTI", "2 : start VXStreamParser");
          final VXStreamParser vxStreamParser = new VXStreamParser(protocol, serverCopy, port, fullUrl, false, codecNameCopy, false);
          vxStreamParser.camera_id="2";
          vxStreamParser.codecWidth = Integer.valueOf(codecSizeCopy[0]);
          vxStreamParser.codecHeight = Integer.valueOf(codecSizeCopy[1]);
          vxStreamParser.surface = viewHolder.getSurface();
          vxStreamParser.start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
      });

    }


    // Playback has been handed to the surface callback by this point, so no thread is returned.
    return null;


  }


}
