/*
 * Plays a camera stream that native code decodes. play asks the native side to open the stream and
 * builds an RGB_565 bitmap of the even-rounded codec size. go starts native decoding, and frames
 * are then pulled by DisplayThread in a loop or one at a time by retryStartVideo. Each frame is
 * handed over through nativePixels under pixelLock, and onDraw copies it into the bitmap and draws
 * the replay banner, the PTZ crosshair and arrow, or an error screen. The expected order is init,
 * codecSize, play, go; stop, end and retour decide what the pollers and onDraw still do.
 */
package com.melnevan.vxmobility.fragments.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.alarmes.FragmentAlarmeVideo;
import com.melnevan.vxmobility.fragments.display.live.FragmentLive;
import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.Profiles;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.https.MyHostNameVerifier;
import com.melnevan.vxmobility.vxobjects.https.MyTrustManager;
import com.melnevan.vxmobility.vxobjects.touchimageview.TouchImageView;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Fenetre d'affichage avec un thread qui met à jour l'image
 */
public class PlayerView extends TouchImageView {

	/**
	 * Frame size of the decoded video, forced even by codecSize; the bitmap and the byte count
	 * onDraw accepts (width*height*2) both follow from it.
	 */
	private int 			codecWidth;
	private int 			codecHeight;
	private int 			width;
	private int 			height;
	private String 			filename;

	//pour decode_play
	private Bitmap 			mbitmap;
	public  Thread          decoding_thread;
	public  Thread          network_thread;

	/**
	 * Latest frame from the native decoder; the pollers write it and onDraw takes it and sets it
	 * back to null, always under pixelLock.
	 */
	private byte[] 			nativePixels;
	private final Object 	pixelLock = new Object();
	/**
	 * Area the video is fitted to; it starts as the view size and is reshaped to the codec aspect
	 * ratio by setDisplaySize and play.
	 */
	private	float 			displayWidth;
	private float 			displayHeight;
	private float 			screenWidth;
	private float 			screenHeight;
	private float 			centerX;
	private float 			centerY;
	/**
	 * Holds the native init result from play; above zero means video is drawn, -1 is also set by
	 * init and when the codec size is not positive, and -5 marks a decoder failure reported by
	 * naGetStatus.
	 */
	private int 			retour;
	/**
	 * Once true, go does not start decoding, the pollers stop fetching and onDraw stops copying
	 * frames.
	 */
	private boolean 		end;
	/**
	 * View centre, computed by the first onDraw after init or setDisplaySize reset it to null.
	 */
	private PointF 			center;
	private boolean 		pause;
	private Paint 			p;
	private int 			mSecs=0;
	private ProgressBar 	pro;
	/**
	 * display_error is set whenever play fails and register_error only when is_register is also
	 * true; onDraw checks register_error first, so it wins.
	 */
	private boolean 		display_error = false;
	private boolean 		register_error = false;
	private boolean 		is_register = false;
	private String 			register_quality = null;

	// Display
	private boolean 		display  = true;

	/**
	 * Parsed as an integer in play, so it must hold digits when play succeeds.
	 */
	private String  		camera_id = "-1";

	// Thread permettant de mettre à jour l'affichage
	private boolean 		stopThread = false;

	// Path
	Matrix 					matrix;
	private Bitmap 			resizeBmp;
	private ByteBuffer 		buffer;

	private String codec = null;
	/**
	 * PTZ arrow target as percentages of the centre coordinates; the value (0,0) means no arrow is
	 * drawn.
	 */
	private PointF click_point = new PointF(0,0);
	private String replay_message = null;

	// Auto record quality complementary elements
    private ArrayList<Stream> rec_available_streams = null;
    private ArrayList<Profiles> rec_available_profiles = null;
    private FragmentLive fragment_live;
    private FragmentAlarmeVideo fragment_alarmevideo;
    /**
     * Decoded once by the constructors; onDraw draws them without null checks.
     */
    private Bitmap bitmap_quality_wan;
    private Bitmap bitmap_quality_lan;
    private Bitmap bitmap_quality_mobile;
    private Bitmap bitmap_rec_alert;

	static {
		// Runs when the class is first loaded, so every library is in place before any native
		// method below can be called.
		int sdkVersion = Build.VERSION.SDK_INT; 

									System.loadLibrary("avutil");
									System.loadLibrary("swresample");	
									System.loadLibrary("avcodec");
									System.loadLibrary("avformat");
									System.loadLibrary("swscale");
									System.loadLibrary("crypto");
									System.loadLibrary("ssl");
									System.loadLibrary("z_ffmpeg-decode");
	}

	// Constructeurs
    public PlayerView(Context context) {
        // Both constructors decode the same four icons, so either way of inflating the view can
        // reach the register error screen.
        super(context);
        Resources res = getResources();
        bitmap_quality_wan = BitmapFactory.decodeResource(res,R.drawable.ic_action_quality_wan);
        bitmap_quality_lan = BitmapFactory.decodeResource(res,R.drawable.ic_action_quality_lan);
        bitmap_quality_mobile = BitmapFactory.decodeResource(res,R.drawable.ic_action_quality_mobile);
        bitmap_rec_alert = BitmapFactory.decodeResource(res,R.drawable.recording_alert);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        bitmap_quality_wan = BitmapFactory.decodeResource(res,R.drawable.ic_action_quality_wan);
        bitmap_quality_lan = BitmapFactory.decodeResource(res,R.drawable.ic_action_quality_lan);
        bitmap_quality_mobile = BitmapFactory.decodeResource(res,R.drawable.ic_action_quality_mobile);
        bitmap_rec_alert = BitmapFactory.decodeResource(res,R.drawable.recording_alert);
    }

    public void setRegister(boolean is_register) { this.is_register = is_register; }
    public void setRegisterQuality(String quality) { register_quality = quality; }
    public void setCamera_id(String id_cam) { this.camera_id = id_cam; }
    /**
     * Timestamps reach fragment_view and fragment_live from DisplayThread, and fragment_live and
     * fragment_alarmevideo from retryStartVideo.
     */
    public void set_fragment(RecordFragment fragment_view) { this.fragment_view = fragment_view; }
    public void set_fragment_live(FragmentLive fragment_live) { this.fragment_live = fragment_live; }
    public void set_fragment_alarmevideo(FragmentAlarmeVideo fragment_alarmevideo) { this.fragment_alarmevideo = fragment_alarmevideo; }

    /**
     * Any failure, including a ClassCastException when the URL is not HTTPS, returns null instead
     * of throwing.
     */
    private HttpsURLConnection HttpsConnection(URL url) {
    	try{
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    	    connection.setDoInput(true);
    	    connection.setDoOutput(true);
    	    connection.setUseCaches(false);
			return connection;
    	}catch (Exception e){
    		return null;
    	}
    }
    
	/**
	 * Permet de tester l'etat du thread courant
	 * @return true si le thread en cours doit s'arreter false sinon
	 */
	public synchronized boolean testFin() throws InterruptedException {
		// Synchronized so a stopThread value written by stop on another thread is seen here; the
		// body never throws the declared InterruptedException.
		return stopThread;
	}
	
	/**
	 * Resets playback state before play; width and height are the view size, used as both screen
	 * and display size until the codec aspect ratio is applied.
	 */
	public void init(int width, int height) {
		Logger.v(getContext(), "VIEW", "Init", ServeurInfo.getInstance().get_is_debug());
	
		// A value of -1 keeps onDraw out of the video branch until play succeeds.
		retour = -1;
		
		centerX = 0;
		centerY = 0;
		
		end				= false;
		stopThread      = false;
		mbitmap         = null;
		displayWidth 	= width;
		displayHeight	= height;
		screenWidth		= width;
		screenHeight	= height;
		register_error	= false;
		display_error   = false;
		//init paint
		p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		center = null;
	}

	public int getRetour() {
		return retour;
	}
	
	public void setNullImage(){
		setImageBitmap(null);
	}

	/**
	 * Modification de la taille du display afin d'aligner au mieux la position X/Y ainsi que les zooms
	 * @param width
	 * @param height
	 */
	public synchronized void setDisplaySize(int width, int height) {
		displayWidth 	= width;
		displayHeight	= height;
		screenWidth		= width;
		screenHeight	= height;
		Logger.v(getContext(), "VIEW", "display width " + displayWidth, ServeurInfo.getInstance().get_is_debug());
		Logger.v(getContext(), "VIEW", "display height " + displayHeight, ServeurInfo.getInstance().get_is_debug());
		//adapter la taille de lecteur et affichage en fonction de la taille de la view
		if (displayWidth<displayHeight){
			displayHeight = (float)codecHeight/(float)codecWidth * displayWidth;
		}else {
			displayWidth = (float)codecWidth/(float)codecHeight * displayHeight;
			displayHeight-=100;
		}
		
		matrix = new Matrix();
		matrix.postScale(displayWidth / codecWidth, displayHeight / codecHeight);
		
		center = null;
	}

	public void codecSize(int width, int height, String codec) {
		codecWidth	= width;
		codecHeight	= height;
		// Odd sizes drop by one, e.g. 721 becomes 720.
		if (codecHeight%2 != 0)  codecHeight--;
		if (codecWidth%2 != 0)   codecWidth--;
		// Drops any pending frame so bytes sized for the old codec are not copied.
		this.nativePixels = null;
		this.codec = codec;
	}

	/**
	 * Initialisation de la lecteure
	 * @param host		: serveur VXMobility
	 * @param fichier   : repertoire où se situe le fichier .avi .vxp
	 * @param port      : port
	 * @param params    : requetes http
	 * @param pro       : progress bar
	 * @return status de l'initialisation
	 */
	public int play(String host, String fichier, String port, String params, ProgressBar pro) {
		
		// These query parameters are always added to the request, and filename keeps the full path
		// plus query.
		params = params + "&vxmultipart=1&vxtextoverlay=1";

		// Port 79 is used when none is given; a non-numeric port throws NumberFormatException.
		int toport = (port != null) ? Integer.valueOf(port) : 79;
		filename = (fichier + params);
	    Logger.v(getContext(), "PLAY CAMERA", "filepath :" + filename, ServeurInfo.getInstance().get_is_debug());
		Logger.v(getContext(), "PLAY CAMERA", "init :" + this.codecWidth+"x"+this.codecHeight + " // " + this.codec, ServeurInfo.getInstance().get_is_debug());
		Logger.e(false, "CAMERAS VIEW", "init :" + this.codecWidth+"x"+this.codecHeight + " // " + this.codec);
		Logger.e(false, "CAMERAS VIEW", "init :" + host + " + " + fichier + " + " + toport);

		// The native init takes the size and codec stored by codecSize, so codecSize must come
		// before play.
		retour = init(host, fichier, params, toport, this.codecWidth, this.codecHeight, this.codec);

		mbitmap = null;
		if (buffer != null && buffer.capacity() > 0){
			buffer.clear();
		}

		// Even after a successful native init, a non-positive codec size forces retour to -1 and
		// the error path below.
		if (this.codecWidth > 0 && this.codecHeight > 0){
			mbitmap = Bitmap.createBitmap(this.codecWidth, this.codecHeight, Bitmap.Config.RGB_565);
		}else{
        	retour = -1;
        }

		this.pro = pro;
		if (retour > 0){
			// The native side gets the camera, frame size and target bitmap before go starts
			// decoding.
			setCameraId(Integer.valueOf(camera_id));
			setScreenSize(this.codecWidth, this.codecHeight); 
			naPrepareDisplay(mbitmap);

			//adapter la taille de lecteur et affichage en fonction de la taille de la view
			if (displayWidth < displayHeight){
				displayHeight = (float)this.codecHeight / (float)this.codecWidth * displayWidth;
			}else{
				displayWidth = (float)this.codecWidth / (float)this.codecHeight * displayHeight;
				displayHeight -= 100;
			}
		}else{
			Logger.v(getContext(), "PLAY CAMERA", "ERROR", ServeurInfo.getInstance().get_is_debug());
			// These flags choose the error screen in onDraw, end keeps go from starting, and
			// postInvalidate allows the redraw from a non-UI thread.
			display_error = true;
			if (is_register)
			{
				register_error = true;
			}
			end = true;
			postInvalidate();
		}
		return retour;
	}

	public  void    go()    {

		Logger.e(false, "CAMERAS VIEW", "go() " + this.camera_id );
		// Decoding starts only if play succeeded; the native debug log goes under the public
		// Downloads folder.
		if (!end){
			naStartDecodeVideo(ServeurInfo.getInstance().get_is_debug(),
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/VXMobilityNativeLog");
		}
	}

	public void setClick(PointF p1){
		click_point = p1;
	}
	
	/**
	 * Uses postInvalidate so checkVideoStatus can call it off the UI thread.
	 */
	public void set_replay_message(String message)
	{
		replay_message = message;
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p1 = new Paint();

		if (center == null){
			// Works out to half the view size, e.g. screenWidth 1080 and getWidth 1000 give 540 -
			// 40 = 500.
			center = new PointF(screenWidth/2-(screenWidth-getWidth())/2, screenHeight/2 - (screenHeight-getHeight())/2);
		}

		if (retour>0){
			// Offsets that centre the fitted video along the longer side; a square view keeps the
			// previous values.
			if (getHeight() > getWidth()){
				centerY = (getHeight() - displayHeight)/2;
				centerX = 0;
			}else if (getWidth() > getHeight()){
				centerX = (getWidth() - displayWidth)/2;
				centerY = 0;
			}

			// Each frame is taken from the shared field once, so the same pixels are not
			// copied again on every redraw.
			byte[] pixels;
			synchronized (pixelLock) { pixels = nativePixels; nativePixels = null; }
			// With no new frame the bitmap keeps showing the last one; once end is set, frames are
			// no longer copied.
			if (pixels != null && !end){
				if (pro != null) pro.setVisibility(View.GONE);

				try{
				
					buffer = ByteBuffer.wrap(pixels);
					buffer.rewind();
					// on remplit le bitmap avec les pixels
					if (buffer.capacity() == codecWidth*codecHeight*2){
						mbitmap.copyPixelsFromBuffer(buffer);
					}
					this.setImageBitmap(mbitmap);
				}catch (NullPointerException e){
					// Reached when mbitmap is null, for example after play failed, and clears the
					// image.
					this.setImageBitmap(null);
				}
			}

			if (replay_message != null){
				// The message sits over a translucent gray veil, shifted 180 px left of the
				// centre.
				canvas.drawColor(Color.parseColor("#73505050"));
				p.setColor(Color.WHITE);
				p.setTextSize(100);
				canvas.drawText(replay_message, center.x - 180, center.y, p);
			}

			// Affichage des elements PTZ
			if (isPTZ)
			{
				// Crosshair with 20 px arms around the centre.
				p1.setColor(Color.GREEN);
				p1.setStrokeWidth(5);
				//Vertical line
				canvas.drawLine(center.x, center.y - 20, center.x, center.y + 20, p1);
				//Horizontal line
				canvas.drawLine(center.x - 20, center.y, center.x + 20, center.y, p1);
				
				// Arrow end, e.g. centre (500,800) and click (50,50) give (750,400); y is
				// inverted, so a positive click y points up.
				if (!click_point.equals(0, 0))
				{
					p1.setColor(Color.RED);
					p1.setStyle(Paint.Style.STROKE);
					p1.setPathEffect(new DashPathEffect(new float[] { 30, 10 }, 0));
					Path p = new Path();
					p.moveTo(center.x, center.y);
					p.lineTo(center.x + center.x * (click_point.x / 100), center.y -  center.y * (click_point.y / 100));
					canvas.drawPath(p, p1);
					
					//Fill arrow
					fillArrow(p1, canvas, center.x, center.y, center.x + center.x * (click_point.x / 100), center.y -  center.y * (click_point.y / 100));
					
				}
			}
		}else if (register_error){ /* register error */
				// The icon is drawn at the top left with two text lines beside it, at half its
				// height minus and plus 50.
				setImageBitmap(null);
				if (pro != null) pro.setVisibility(View.GONE);

				p.setColor(Color.WHITE);
				p.setTextSize(50);

				String error_text1 = getResources().getString(R.string.alarm_stream) + " : " + register_quality;
				String error_text2 =  getResources().getString(R.string.alarm_stream_error);
				canvas.drawBitmap(bitmap_rec_alert,0,25, p);
				canvas.drawText(error_text1, bitmap_rec_alert.getWidth(), (bitmap_rec_alert.getHeight()/2-50), p);
				canvas.drawText(error_text2, bitmap_rec_alert.getWidth(), (bitmap_rec_alert.getHeight()/2+50), p);

				// The stream list starts 150 px below the icon height.
				int offset = bitmap_rec_alert.getHeight() + 100 + 50;
				p.setTextSize(50);
				if (rec_available_streams != null) {
					String availables_streams = getResources().getString(R.string.alarm_stream_dispo);
					canvas.drawText(availables_streams,0, offset, p);
					offset +=50;
					// Every profile is drawn once for each stream, 90 px per row; the profile
					// whose id equals the stream id is white, the others gray and struck through,
					// and only the names mobile, degrade and optimal get an icon.
					for (Stream s : rec_available_streams) {
						for (Profiles prof : rec_available_profiles) {
							String line  = getResources().getString(R.string.quality) + " " + "\"" + prof.getProfile() + "\"";
							if (String.valueOf(s.getId()).compareTo(prof.getId()) == 0) {
								p.setColor(Color.WHITE);
								p.setStrikeThruText(false);
							}
							else {
								p.setColor(Color.GRAY);
								p.setStrikeThruText(true);
							}
							if (prof.getProfile().compareTo("mobile") == 0)
								canvas.drawBitmap(bitmap_quality_mobile, 0,offset,p);
							if (prof.getProfile().compareTo("degrade") == 0)
								canvas.drawBitmap(bitmap_quality_wan, 0,offset,p);
							if (prof.getProfile().compareTo("optimal") == 0)
								canvas.drawBitmap(bitmap_quality_lan, 0,offset,p);
							canvas.drawText(line, 80, offset + 45, p);
							offset += 90;
						}
					}
				}
		} else if (display_error){
			setImageBitmap(null);
			if (pro != null) pro.setVisibility(View.GONE);
			p.setColor(Color.WHITE);
			p.setTextSize(50);
			canvas.drawText(getResources().getString(R.string.str_error_loading_video), 0, 45, p);
		} else if (retour == -5) {
			if (pro != null) pro.setVisibility(View.GONE);
			p.setColor(Color.WHITE);
			p.setTextSize(30);
			canvas.drawText(getResources().getString(R.string.str_error_loading_video), 0, 56, p);
		}
	}
	
	/**
	 * Fills a triangular head at (x2,y2), where k is 30 divided by the line length, so the base
	 * sits 30 px back and spreads 30 px to each side; e.g. (0,0) to (300,0) gives k=0.1, corners
	 * (270,-30) and (270,30), tip (300,0).
	 */
	private void fillArrow(Paint p1, Canvas canvas, float x1, float y1, float x2, float y2) {
		Path path = new Path();
		
		p1.setStyle(Paint.Style.FILL);
		final int stepsInArrow = 30;
		float xx = x2 - x1;
		float yy = y2 - y1;
		float k = (float) (1.0 / (Math.sqrt(xx*xx+yy*yy) / stepsInArrow));
		float x3 = (1-k)*xx + k*yy + x1;
		float y3 = (1-k)*yy - k*xx + y1;

		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(x3, y3);
		path.lineTo(x2, y2);
		path.lineTo(x1 + ((1-k)*xx - k*yy), y1 + ((1-k)*yy + k*xx));
		path.lineTo(x3, y3);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, p1);
	}

	/**
	 * destruction du thread de recuperation d'image et destruction des elements rattaches
	 */
	public synchronized void stop(){
		// The flags are set before the native side is released. stop is synchronized with testFin
		// and the frame poll of retryStartVideo, so the display thread reads a consistent stopThread.
		this.end = true;
		this.stopThread = true;
		// Releases the native session; afterwards go does nothing and both pollers stop at their
		// next check.
		ending();
	}

	/**
	 * Shows the REPLAY banner, blocks the calling thread for 3 s, restarts decoding through go
	 * (nothing happens if end is set), then clears the banner; run on the UI thread, the sleep
	 * would freeze the view.
	 */
	public void checkVideoStatus() {
		set_replay_message("REPLAY...");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		go();
		set_replay_message(null);
	}

	/**
	 * Fetches one frame, only if not stopped, under the same lock as stop, and passes it and the
	 * current timestamp on for drawing.
	 */
	public void retryStartVideo()
	{
		try{
			synchronized (this) {
			if (!testFin() && !end){
				byte[] frame = naGetVideoFrame();
				synchronized (pixelLock) { this.nativePixels = frame; }

				if (fragment_live != null)
					fragment_live.set_timestamp(naGetTimestamp());

				if (fragment_alarmevideo != null)
					fragment_alarmevideo.set_timestamp(naGetTimestamp());

				// A null frame with status 3 ends playback and leaves the last picture up; any
				// other positive status also sets retour to -5 so onDraw shows the loading error;
				// zero or lower keeps playback going.
				if (frame == null){
					if (naGetStatus() == 3){
						this.end = true;
						postInvalidate();
					}else if(naGetStatus()> 0){
						this.end = true;
						retour = -5;
						postInvalidate();
					}
				}
				postInvalidate();
			}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	
  /************************************************************************************************************
   *   							Lecture et decodage des images en natif
   ************************************************************************************************************/
    private native int  init(String appInfo, String filename, String append_url, int port, int width, int height, String codec);
    private native void setCameraId(int id);
    private native void setScreenSize(int screenWidth, int screenHeight);
    private native int  naPrepareDisplay(Bitmap bitmap);
    private native int  naStartDecodeVideo ( boolean isDebugMode, String strFolderDebugPath );
    private native byte[] naGetVideoFrame();
    private native int naGetStatus();
    private native void ending();
    private native String naGetTimestamp();



    /************************************************************************************************************
	 * 		Thread de recuperation des images decodees en natif
	 ************************************************************************************************************/
	private class DisplayThread extends Thread {

		@Override
		public void run() {
			super.run();
			Logger.v(getContext(), "DISPLAY", "Start Display", ServeurInfo.getInstance().get_is_debug());
			Logger.v(getContext(), "DISPLAY", "Start Display" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), ServeurInfo.getInstance().get_is_debug());
			int tries = 0;
			try {
				while (true) {
					boolean stopped;
					try {
						byte[] frame = naGetVideoFrame();
						synchronized (pixelLock) { nativePixels = frame; }

						if (fragment_view != null)
							fragment_view.set_timestamp(naGetTimestamp());

						if (fragment_live != null)
							fragment_live.set_timestamp(naGetTimestamp());

						if (frame == null){
							if (naGetStatus() == 3){
								end = true;
								postInvalidate();
							}else if(naGetStatus() > 0){
								end = true;
								retour = -5;
								postInvalidate();
							}
						}
						postInvalidate();
						// A stop or the end of playback breaks out at once below; interruption
						// alone leaves the flag set, so up to five more polls run before the loop
						// exits.
						stopped = testFin() || Thread.currentThread().isInterrupted() || end;
					} catch (InterruptedException e) {
						e.printStackTrace();
						stopped = true;
					}
					if (!stopped) continue;

					// au plus 5 tentatives avant de quitter la boucle
					if (++tries >= 5 || testFin() || end) break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Status 3 tells fragment_view that recording has stopped before the native side is
			// released and the bitmap dropped.
			if (naGetStatus() == 3 && fragment_view != null)
				fragment_view.set_stop_record();

			ending();
			mbitmap = null;
		}
	}
}
