package com.melnevan.vxmobility.vxobjects;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable so that the size given with setBounds is also its intrinsic size. A button's
 * setCompoundDrawablesWithIntrinsicBounds then keeps that size, whatever the wrapped drawable's own.
 */
public class WrappedDrawable extends Drawable {

    private final Drawable drawable;

    public WrappedDrawable(Drawable drawable) {
        super();
        this.drawable = drawable;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        drawable.setBounds(left, top, right, bottom);
    }

    @Override
    public int getIntrinsicWidth() {
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }
}
