package com.melnevan.vxmobility.vxobjects.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial: a ring whose thumb goes clockwise from the top, 0 to max. The record screen uses two,
 * the outer one for the minutes of the day (max 1440, the default) and the inner one for the
 * seconds (max 60). setRecordPaths draws the recorded spans on the ring, as start angles on the
 * canvas (0 degrees at three o'clock, 270 at the top) and arc lengths in degrees.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);
        void onStopTrackingTouch(CircularSeekBar seekBar);
        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    private int max = 1440;
    private int progress = 0;
    /** With the lock on, a drag across the top stops at 0 or max instead of wrapping round. */
    private boolean lockEnabled = true;
    private boolean tracking = false;
    private float[] recordStarts = new float[0];
    private float[] recordSweeps = new float[0];
    private OnCircularSeekBarChangeListener listener;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint recordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float stroke;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke = 8 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.DKGRAY);
        recordPaint.setStyle(Paint.Style.STROKE);
        recordPaint.setStrokeWidth(stroke);
        recordPaint.setColor(Color.RED);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
        listener = l;
    }

    public void setMax(int max) {
        this.max = max;
        if (progress > max) {
            progress = max;
        }
        invalidate();
    }

    public void setLockEnabled(boolean enabled) {
        lockEnabled = enabled;
    }

    public int getProgress() {
        return progress;
    }

    /** Moves the thumb; the listener hears of a change with fromUser false. */
    public void setProgress(int value) {
        changeProgress(value, false);
    }

    public void setRecordPaths(float[] startDegrees, float[] sweepDegrees) {
        recordStarts = startDegrees;
        recordSweeps = sweepDegrees;
        invalidate();
    }

    private void changeProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f - stroke;
        float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(ring, 0, 360, false, ringPaint);
        for (int i = 0; i < Math.min(recordStarts.length, recordSweeps.length); i++) {
            if (recordSweeps[i] > 0) {
                canvas.drawArc(ring, recordStarts[i], recordSweeps[i], false, recordPaint);
            }
        }
        double angle = Math.toRadians(360.0 * progress / max - 90);
        float r = ring.width() / 2;
        canvas.drawCircle(ring.centerX() + (float) (r * Math.cos(angle)), ring.centerY() + (float) (r * Math.sin(angle)), stroke, thumbPaint);
    }

    /** Only touches on the ring are taken, so a touch inside an inner dial reaches that one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - ring.centerX();
        float dy = event.getY() - ring.centerY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.abs(Math.hypot(dx, dy) - ring.width() / 2) > 3 * stroke) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                changeProgress(progressAt(dx, dy), true);
                tracking = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    changeProgress(progressAt(dx, dy), true);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    private int progressAt(float dx, float dy) {
        double degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
        int value = (int) Math.round(degrees * max / 360);
        // Crossing the top in one move is a jump of more than half the dial.
        if (lockEnabled && tracking && Math.abs(value - progress) > max / 2) {
            value = progress > max / 2 ? max : 0;
        }
        return value;
    }
}
