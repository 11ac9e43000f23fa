package com.melnevan.vxmobility.vxobjects.touchimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.melnevan.vxmobility.fragments.display.record.RecordFragment;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;

/**
 * ImageView whose picture zooms with two fingers and pans with one finger while zoomed. The
 * picture fits the view at zoom 1. While it is zoomed, ServeurInfo's HD zoom flag is set, so the
 * alarm and smart-search pagers stop paging. The players (PlayerView, PlayerViewMultiDisplay)
 * extend it and draw the PTZ marks while isPTZ is set.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /** Set through setPTZ. The players draw the PTZ cross while it is true. */
    protected boolean isPTZ = false;
    /** The record screen that the players give the frame timestamps and the end of the record. */
    protected RecordFragment fragment_view = null;

    private boolean continuous_ptz = false;
    private float zoom = 1f;
    /** Offset of the picture's centre from the view's centre, in pixels. */
    private final PointF pan = new PointF();
    private final PointF last_touch = new PointF();
    private ScaleGestureDetector scale_detector;
    private OnTouchListener touch_listener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom_by(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        touch_listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In continuous PTZ the touches steer the camera, not the picture.
                if (continuous_ptz)
                    return false;
                scale_detector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last_touch.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The pan goes on from the finger that stays down.
                        int index = event.getActionIndex() == 0 ? 1 : 0;
                        last_touch.set(event.getX(index), event.getY(index));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scale_detector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
                            pan.offset(event.getX() - last_touch.x, event.getY() - last_touch.y);
                            update_matrix();
                        }
                        last_touch.set(event.getX(), event.getY());
                        break;
                }
                return true;
            }
        };
        setOnTouchListener(touch_listener);
    }

    /** The view's own zoom and pan listener, to put back after another listener replaced it. */
    public OnTouchListener getTouchListener() {
        return touch_listener;
    }

    public void setPTZ(boolean is_ptz) {
        isPTZ = is_ptz;
        postInvalidate();
    }

    /** Continuous PTZ leaves the touches to the PTZ listener, with the picture at zoom 1. */
    public void setContinuousPTZ(boolean continuous) {
        continuous_ptz = continuous;
        if (continuous)
            reset_zoom();
    }

    /** Back to zoom 1, the picture fitted and centred. Callable from any thread. */
    public void reset_zoom() {
        zoom = 1f;
        pan.set(0, 0);
        ServeurInfo.getInstance().setVxAlarmHDzoom(false);
        if (Looper.myLooper() == Looper.getMainLooper())
            update_matrix();
        else
            post(new Runnable() {
                public void run() {
                    update_matrix();
                }
            });
    }

    /** The picture shown, drawn into a bitmap when the drawable is not a bitmap one. */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Zooms by factor, between 1 and MAX_ZOOM, keeping the point (focus_x, focus_y) in place. */
    private void zoom_by(float factor, float focus_x, float focus_y) {
        float new_zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float ratio = new_zoom / zoom;
        float dx = focus_x - getWidth() / 2f, dy = focus_y - getHeight() / 2f;
        pan.set(dx - ratio * (dx - pan.x), dy - ratio * (dy - pan.y));
        zoom = new_zoom;
        ServeurInfo.getInstance().setVxAlarmHDzoom(zoom > 1f);
        update_matrix();
    }

    /** Fits the picture to the view, then applies the zoom and the pan, kept inside the picture. */
    private void update_matrix() {
        Drawable drawable = getDrawable();
        int width = getWidth(), height = getHeight();
        if (drawable == null || width == 0 || height == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;
        float fit = Math.min((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
        float shown_width = drawable.getIntrinsicWidth() * fit * zoom, shown_height = drawable.getIntrinsicHeight() * fit * zoom;
        float max_x = Math.max(0, (shown_width - width) / 2), max_y = Math.max(0, (shown_height - height) / 2);
        pan.set(Math.max(-max_x, Math.min(max_x, pan.x)), Math.max(-max_y, Math.min(max_y, pan.y)));

        Matrix matrix = new Matrix();
        matrix.setScale(fit * zoom, fit * zoom);
        matrix.postTranslate((width - shown_width) / 2 + pan.x, (height - shown_height) / 2 + pan.y);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets the XML drawable before the fields exist.
        if (pan != null)
            update_matrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        update_matrix();
    }
}
