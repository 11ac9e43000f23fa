/*
 * A zoomable image view that shows the frames a VXStreamParser thread decodes and draws overlays
 * and error screens on top of them. init resets the session state and sizes, and codecSize stores
 * the frame dimensions. play then starts a parser and registers this view as its listener. The
 * parser thread calls imageAvailable, which only stores the bitmap. Each onDraw pushes the stored
 * frame into the view and then draws the replay text, the PTZ crosshair and arrow, or an error
 * screen, chosen by retour and the error flags. stop sets the flags that onDraw and testFin read.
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
import com.melnevan.vxmobility.vxobjects.touchimageview.TouchImageView;

import java.util.ArrayList;

public class PlayerViewMultiDisplay extends TouchImageView implements VXStreamParser.VXStreamParserDataListener {

    /**
     * Text paint, created only in init; the replay text and error screens in onDraw use it, so
     * init must run before any draw that reaches them.
     */
    private Paint p;
    Matrix matrix;
    private float centerX, centerY;
    /**
     * Lazily computed in onDraw and reset by init; screenWidth / 2 - (screenWidth - getWidth()) /
     * 2 reduces to getWidth() / 2, so with screenWidth 1080 and a view 800 wide, x is 540 - 140 =
     * 400.
     */
    private PointF center;
    private Bitmap resizeBmp;
    private float screenWidth, screenHeight;
    private float displayWidth, displayHeight;
    private int width, height;
    private String filename;
    private int mSecs = 0;
    private ProgressBar pro;
    private Bitmap mbitmap;
    private FragmentLive fragment_live;
    private FragmentAlarmeVideo fragment_alarmevideo;
    /**
     * -1 after init and 1 after play; onDraw shows the stream only when it is positive, and -5
     * selects the small error text.
     */
    private int retour;
    private int codecWidth, codecHeight;
    /**
     * The two error flags are cleared by init and picked by onDraw only when retour is not
     * positive, with register_error checked first.
     */
    private boolean display_error = false;
    private boolean register_error = false;
    private boolean is_register = false;
    private String register_quality = null;
    private boolean pause;
    private String camera_id = "-1";
    private boolean end;
    private boolean stopThread = false ;

    private String codec = null;

    /**
     * Percent offsets from the view centre used for the PTZ arrow; (0, 0) means no arrow is drawn.
     */
    private PointF click_point = new PointF(0, 0);
    private String replay_message = null;
    private ArrayList<Stream> rec_available_streams = null;
    private ArrayList<Profiles> rec_available_profiles = null;

    /**
     * Decoded once per instance in both constructors and drawn only on the register_error screen.
     */
    private Bitmap bitmap_quality_wan, bitmap_quality_lan, bitmap_quality_mobile, bitmap_rec_alert;

    public void setRegister(boolean b) {
        is_register = b;
    }

    public void setCamera_id(String id) {
        camera_id = id;
    }

    public void set_fragment(RecordFragment fragment){ fragment_view = fragment;}

    public void set_fragment_live(FragmentLive fragment){ fragment_live = fragment;}

    public void set_fragment_alarmevideo(FragmentAlarmeVideo fragment){ fragment_alarmevideo = fragment;}

    public int getRetour(){
        return retour;
    }

    public void setNullImage() {
        setImageBitmap(null);
    }

    /**
     * Both constructors decode the same four icons so that onDraw never decodes resources.
     */
    public PlayerViewMultiDisplay(Context context) {
        super(context);
        Resources resources = getResources();
        bitmap_quality_wan = BitmapFactory.decodeResource(resources,
                R.drawable.ic_action_quality_wan);
        bitmap_quality_lan = BitmapFactory.decodeResource(resources,
                R.drawable.ic_action_quality_lan);
        bitmap_quality_mobile = BitmapFactory.decodeResource(resources,
                R.drawable.ic_action_quality_mobile);
        bitmap_rec_alert = BitmapFactory.decodeResource(resources,
                R.drawable.recording_alert);
    }

    public PlayerViewMultiDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        bitmap_quality_wan = BitmapFactory.decodeResource(resources,
                R.drawable.ic_action_quality_wan);
        bitmap_quality_lan = BitmapFactory.decodeResource(resources,
                R.drawable.ic_action_quality_lan);
        bitmap_quality_mobile = BitmapFactory.decodeResource(resources,
                R.drawable.ic_action_quality_mobile);
        bitmap_rec_alert = BitmapFactory.decodeResource(resources,
                R.drawable.recording_alert);
    }

    /**
     * Synchronized with stop, so a polling thread reads the stopThread value that stop last wrote.
     */
    public synchronized boolean testFin() throws InterruptedException {
        return stopThread ;
    }

    /**
     * Display and screen sizes both take the given size, and center is cleared so the next onDraw
     * recomputes it.
     */
    public void init(int width, int height) {
        Logger.v(getContext(), "VIEW", "Init", ServeurInfo.getInstance().get_is_debug());
        retour = -1;
        centerX = 0;
        centerY = 0;
        end = false;

        stopThread = false ;
        mbitmap = null;
        this.displayWidth = width;
        this.displayHeight = height;
        this.screenWidth = width;
        this.screenHeight = height;
        register_error = false;
        display_error = false;
        p = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        center = null;
    }

    /**
     * Odd sizes are rounded down to even, so 1281x721 is stored as 1280x720; the parser later
     * accepts only frames of exactly width * height * 2 bytes at these values.
     */
    public void codecSize(int codecWidth, int codecHeight, String codec) {
        this.codecWidth = codecWidth;
        this.codecHeight = codecHeight;
        if ((this.codecHeight % 2) != 0) {
            this.codecHeight -= 1;
        }
        if ((this.codecWidth % 2) != 0) {
            this.codecWidth -= 1;
        }
        this.codec = codec;

    }

    /**
     * The parser receives the raw request and adds the multipart and overlay suffix itself,
     * falling back to port 79 when port is null.
     */
    public int play(String proto, String ip, String port, String request, ProgressBar progressBar) {
        int local_port = 79;
        String full_request = request + "&vxmultipart=1&vxtextoverlay=1";

        if (port != null)
            local_port = Integer.valueOf(port).intValue();
        filename = ip + full_request;
        Logger.e(false, "PLAYERVIEWMULTI", "start VXStreamParser");
        VXStreamParser client = new VXStreamParser(proto, ip, port, request, false, codec, false);
        // Copied before start because run reads these fields; run parses camera_id as an int, so
        // the default "-1" is still a valid value.
        client.camera_id = camera_id;
        client.codecHeight = this.codecHeight;
        client.codecWidth = this.codecWidth;
        // The listener must be set before start, since frames reach imageAvailable on the parser
        // thread.
        client.setDataListener(this);
        client.start();
        retour = 1;
        return retour;
    }

    /**
     * x and y are percentages of the half-width and half-height; positive y points up on screen,
     * and x = 100 reaches the right edge.
     */
    public void setClick(PointF point) {
        click_point = point;
    }

    /**
     * postInvalidate lets this be called off the UI thread; passing null removes the overlay on
     * the next draw.
     */
    public void set_replay_message(String message) {
        replay_message = message;
        this.postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Logger.e(false, "CAMERAS VIEW", "onDraw() " + camera_id);

        Paint pt = new Paint();
        // Uses the view size at the time of the first draw; it changes again only after init
        // resets it.
        if(center == null)
        {
            center = new PointF(screenWidth / 2 - ((screenWidth - getWidth()) / 2), screenHeight / 2 - ((screenHeight - getHeight()) / 2));
        }
        if (retour > 0) {
            // Offsets that centre the display area in the longer dimension; a square view leaves
            // the previous values in place.
            if (getHeight() > getWidth()) {
                centerY = (getHeight() - displayHeight) / 2;
                centerX = 0;
            } else if (getWidth() > getHeight()) {
                centerX = (getWidth() - displayWidth) / 2;
                centerY = 0;
            }

            // After stop sets end, the last frame shown stays and new frames are no longer pushed.
            if (mbitmap != null && end == false) {
                if (pro != null)
                    pro.setVisibility(View.GONE);


                setImageBitmap(mbitmap);

            }


            // A translucent grey wash, then the message in 100-px text starting 180 px left of the
            // centre.
            if (replay_message != null) {
                canvas.drawColor(Color.parseColor("#73505050"));
                p.setColor(Color.WHITE);
                p.setTextSize(100);
                canvas.drawText(replay_message, center.x - 180, center.y, p);
            }
            // A 40-px green crosshair at the centre.
            if (isPTZ) {
                pt.setColor(Color.GREEN);
                pt.setStrokeWidth(5);
                canvas.drawLine(center.x, center.y - 20, center.x, center.y + 20, pt);
                canvas.drawLine(center.x - 20, center.y, center.x + 20, center.y, pt);

                // The arrow ends at centre plus centre times percent, with y subtracted; in an
                // 800x600 view with a click at (50, 50), it runs from (400, 300) to (600, 150).
                if (!(click_point.x == 0 && click_point.y == 0)) {
                    pt.setColor(Color.RED);

                    pt.setStyle(Paint.Style.STROKE);
                    pt.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));

                    Path path = new Path();
                    path.moveTo(center.x, center.y);
                    path.lineTo(center.x + ((center.x) * (click_point.x / 100)), center.y - ((center.y) * (click_point.y / 100)));
                    canvas.drawPath(path, pt);
                    fillArrow(pt, canvas, center.x, center.y, center.x + ((center.x) * (click_point.x / 100)), center.y - ((center.y) * (click_point.y / 100)));
                }
            }
        }else if (register_error) {
            setImageBitmap(null);
            if (pro != null)
                pro.setVisibility(View.GONE);
            p.setColor(Color.WHITE);
            p.setTextSize(50);

            String str = getResources().getString(R.string.alarm_stream) + " : " + register_quality;
            String alarm_stream_error = getResources().getString(R.string.alarm_stream_error);

            // The icon sits at (0, 25); the list starts 150 px below the icon height, and each row
            // adds 90 px, with the icon at x and the text at x + 80.
            int x = 0, y = 25;
            canvas.drawBitmap(bitmap_rec_alert, x, y, p);
            canvas.drawText(str, bitmap_rec_alert.getWidth(), (bitmap_rec_alert.getHeight() / 2) - 50, p);
            canvas.drawText(alarm_stream_error, bitmap_rec_alert.getWidth(), (bitmap_rec_alert.getHeight() / 2) + 50, p);

            y = bitmap_rec_alert.getHeight() + 150;
            p.setTextSize(50);
            if (rec_available_streams != null) {
                canvas.drawText(getResources().getString(R.string.alarm_stream_dispo), 0, y, p);
                y += 50;
                for (Stream stream : rec_available_streams) {
                    // rec_available_profiles must be non-null whenever rec_available_streams is,
                    // because only the outer list is checked.
                    for (Profiles profile : rec_available_profiles) {
                        String quality_available = getResources().getString(R.string.quality) + " \"" + profile.getProfile() + "\"";
                        // The profile whose id equals the stream id is drawn in white, and the
                        // others in grey with strike-through; the strike-through setting stays on
                        // the paint for later text.
                        if (String.valueOf(stream.getId()).compareTo(profile.getId()) == 0) {
                            p.setColor(Color.WHITE);
                            p.setStrikeThruText(false);
                        } else {
                            p.setColor(Color.GRAY);
                            p.setStrikeThruText(true);
                        }
                        // Only the names mobile, degrade and optimal get an icon; any other
                        // profile name gets text only.
                        if (profile.getProfile().compareTo("mobile") == 0)
                            canvas.drawBitmap(bitmap_quality_mobile, x, y, p);
                        if (profile.getProfile().compareTo("degrade") == 0)
                            canvas.drawBitmap(bitmap_quality_wan, x, y, p);
                        if (profile.getProfile().compareTo("optimal") == 0)
                            canvas.drawBitmap(bitmap_quality_lan, x, y, p);
                        canvas.drawText(quality_available, x + 80, y + 45, p);
                        y += 90;
                    }
                }
            }
        }else if (display_error) {
            setImageBitmap(null);
            if (pro != null)
                pro.setVisibility(View.GONE);
            p.setColor(Color.WHITE);
            p.setTextSize(50);
            canvas.drawText(getResources().getString(R.string.str_error_loading_video), 0, 45, p);
        }else if(retour == -5)
        {
            if (pro != null)
                pro.setVisibility(View.GONE);
            p.setColor(Color.WHITE);
            p.setTextSize(30);
            canvas.drawText(getResources().getString(R.string.str_error_loading_video), 0, 56, p);
        }

    }


    // Draws a filled triangular arrow head pointing at (x2, y2)
    private void fillArrow(Paint p, Canvas c, float x1, float y1, float x2, float y2) {
        // lamda1 is 30 divided by the line length, so the base of the head lies 30 px back from
        // the tip, and its corners lie 30 px either side along the perpendicular; from (400, 300)
        // to (600, 150) the length is 250, lamda1 is 0.12, and the corners are (558, 144) and
        // (594, 192).
        float dx1, dy1, dxn, dyn, xz, yz;
        float lamda1 = (float) (1 / (Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)) / 30));
        float lamda2 = 1 - lamda1;
        float m = (dy1 = ((y2 - y1) * lamda1));
        float n = (dx1 = ((x2 - x1) * lamda1));
        float p_x = lamda2 * (x2 - x1);
        float q_y = lamda2 * (y2 - y1);
        dxn = (p_x + m) + x1;
        dyn = (q_y - n) + y1;
        xz = p_x - m + x1;
        yz = q_y + n + y1;

        // This changes the caller's paint, so the dashed stroke set in onDraw becomes a fill from
        // here on.
        p.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        path.moveTo(dxn, dyn);
        path.lineTo(x2, y2);
        path.lineTo(xz, yz);
        path.lineTo(dxn, dyn);

        path.lineTo(dxn, dyn);
        path.close();
        c.drawPath(path, p);

    }

    /**
     * Only sets flags: end stops onDraw from pushing frames, and stopThread is what testFin
     * reports; the parser thread is not signalled here.
     */
    public synchronized void stop() {
        end = true;
        stopThread = true ;
    }

    @Override
    public void imageAvailable(Bitmap bitmap) {
        Logger.e(false, "CAMERAS VIEW", camera_id + " :: set image bitmap");
        mbitmap = bitmap;
    }
}
