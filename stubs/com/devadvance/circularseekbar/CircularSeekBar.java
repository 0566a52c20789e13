// Stand-in for com.devadvance.circularseekbar.CircularSeekBar: a circular seek bar drawn as a ring
// (circle colour) with a progress arc (circle progress colour) running clockwise from the top and a
// pointer at its end; dragging along the ring changes the progress and tells the listener.
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private final float pointerRadius;
    private int max = 100;
    private int progress;
    private int circleColor = Color.LTGRAY;
    private int circleProgressColor = Color.DKGRAY;
    private OnCircularSeekBarChangeListener listener;
    private boolean tracking;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 4 * density;
        pointerRadius = 7 * density;
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // The library ignores a max of zero or less rather than raising it to 1 as here. When the
        // new max does not exceed the progress, it resets the progress to 0 and tells the
        // listener, where this stub caps the progress at the new max without any callback.
        this.max = Math.max(1, max);
        if (progress > this.max) progress = this.max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        update(progress, false);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public void setCircleProgressColor(int color) {
        circleProgressColor = color;
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void update(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        if (value == progress) return;
        progress = value;
        invalidate();
        if (listener != null) listener.onProgressChanged(this, value, fromUser);
    }

    /** Sets oval to the ring's bounds and returns its radius. */
    private float ring() {
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight(), height = getHeight() - top - getPaddingBottom();
        float radius = Math.min(width, height) / 2f - pointerRadius;
        oval.set(left + width / 2f - radius, top + height / 2f - radius,
                left + width / 2f + radius, top + height / 2f + radius);
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = ring();
        if (radius <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(circleColor);
        canvas.drawCircle(oval.centerX(), oval.centerY(), radius, paint);
        float sweep = 360f * progress / max;
        paint.setColor(circleProgressColor);
        canvas.drawArc(oval, -90, sweep, false, paint);
        double end = Math.toRadians(sweep - 90);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(oval.centerX() + radius * (float) Math.cos(end),
                oval.centerY() + radius * (float) Math.sin(end), pointerRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float radius = ring();
        float dx = event.getX() - oval.centerX(), dy = event.getY() - oval.centerY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (radius <= 0 || Math.abs(Math.hypot(dx, dy) - radius) > 3 * pointerRadius) return false;
                tracking = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!tracking) return false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracking && listener != null) listener.onStopTrackingTouch(this);
                tracking = false;
                return true;
            default:
                return tracking;
        }
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        if (degrees < 0) degrees += 360;
        update((int) Math.round(degrees / 360 * max), true);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tracking = false;
            if (listener != null) listener.onStopTrackingTouch(this);
        }
        return true;
    }
}
