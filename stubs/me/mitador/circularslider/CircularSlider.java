// Stand-in for me.mitador.circularslider.CircularSlider: a circle border with a thumb on it. Its
// attributes come from the in-tree R.styleable.CircularSlider (angles in radians, counter-clockwise
// from 3 o'clock). Dragging the thumb moves it and reports the position as the fraction of a turn,
// 0 <= pos < 1, from the start angle counter-clockwise to the thumb.
package me.mitador.circularslider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing and touch share radius(): half the shorter side, less padding and half the larger of
 * thumb size and border thickness; at or below zero nothing is drawn and no drag starts. Screen y
 * grows downward, so both paths flip dy to keep angles counter-clockwise. Example: with start
 * angle pi/2, a drag to 3 o'clock gives atan2 = 0 and pos = -0.25, which becomes 0.75 after its
 * floor is subtracted.
 */
public class CircularSlider extends View {

    public interface OnSliderMovedListener {
        void onSliderMoved(double pos);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double angle;
    private double startAngle;
    private int borderColor;
    private float borderThickness;
    private int thumbColor;
    private int thumbSize;
    private Drawable thumbImage;
    private int padding;
    private boolean tracking;
    private OnSliderMovedListener listener;

    public CircularSlider(Context context) {
        this(context, null);
    }

    public CircularSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularSlider, 0, 0);
        angle = a.getFloat(R.styleable.CircularSlider_angle, (float) (Math.PI / 2));
        startAngle = a.getFloat(R.styleable.CircularSlider_start_angle, (float) (Math.PI / 2));
        borderColor = a.getColor(R.styleable.CircularSlider_border_color, Color.GRAY);
        borderThickness = a.getDimension(R.styleable.CircularSlider_border_thickness, 4 * density);
        thumbColor = a.getColor(R.styleable.CircularSlider_thumb_color, Color.WHITE);
        thumbSize = a.getDimensionPixelSize(R.styleable.CircularSlider_thumb_size, (int) (24 * density));
        thumbImage = a.getDrawable(R.styleable.CircularSlider_thumb_image);
        a.recycle();
    }

    public void setStartAngle(double startAngle) {
        this.startAngle = startAngle;
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setThumbSize(int size) {
        thumbSize = size;
        invalidate();
    }

    public void setPadding(int padding) {
        this.padding = padding;
        invalidate();
    }

    public void setOnSliderMovedListener(OnSliderMovedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - padding - Math.max(thumbSize, borderThickness) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = radius();
        if (radius <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderThickness);
        paint.setColor(borderColor);
        canvas.drawCircle(cx, cy, radius, paint);
        float x = cx + radius * (float) Math.cos(angle), y = cy - radius * (float) Math.sin(angle);
        float half = thumbSize / 2f;
        if (thumbImage != null) {
            thumbImage.setBounds((int) (x - half), (int) (y - half), (int) (x + half), (int) (y + half));
            thumbImage.draw(canvas);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(thumbColor);
            canvas.drawCircle(x, y, half, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            canvas.drawCircle(x, y, half, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = radius();
        float dx = event.getX() - getWidth() / 2f, dy = getHeight() / 2f - event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on or near the circle starts a drag.
                if (radius <= 0 || Math.abs(Math.hypot(dx, dy) - radius) > thumbSize + borderThickness) return false;
                tracking = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasTracking = tracking;
                tracking = false;
                return wasTracking;
            default:
                return tracking;
        }
        angle = Math.atan2(dy, dx);
        invalidate();
        if (listener != null) {
            double pos = (angle - startAngle) / (2 * Math.PI);
            pos -= Math.floor(pos);
            // Rounding can leave pos at exactly 1, which is reported as 0.
            listener.onSliderMoved(pos < 1 ? pos : 0);
        }
        return true;
    }
}
