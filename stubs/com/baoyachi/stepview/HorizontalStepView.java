// Stand-in for com.baoyachi.stepview.HorizontalStepView: a row of steps, one per StepBean, joined by
// lines. A completed step (state 1) shows the complete icon and is reached by a line in the completed
// line colour; the others show the default icon and the uncompleted line colour. Without icons,
// steps are drawn as dots. Each non-empty step name is drawn below its icon.
package com.baoyachi.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.baoyachi.stepview.bean.StepBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's HorizontalStepView, a LinearLayout that holds an indicator view and one
 * TextView per step, this one view draws everything.
 */
public class HorizontalStepView extends View {
    private final List<StepBean> steps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float iconSize;
    private final float textSize;
    private int completedLineColor = Color.WHITE;
    private int unCompletedLineColor = Color.GRAY;
    private Drawable completeIcon;
    private Drawable defaultIcon;

    public HorizontalStepView(Context context) {
        this(context, null);
    }

    public HorizontalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        iconSize = 16 * density;
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(2 * density);
    }

    public HorizontalStepView setStepViewTexts(List<StepBean> stepBeans) {
        steps.clear();
        steps.addAll(stepBeans);
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorCompletedLineColor(int color) {
        completedLineColor = color;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorUnCompletedLineColor(int color) {
        unCompletedLineColor = color;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorCompleteIcon(Drawable icon) {
        completeIcon = icon;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorDefaultIcon(Drawable icon) {
        defaultIcon = icon;
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (iconSize + 2 * textSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = steps.size();
        if (count == 0) return;
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float y = getPaddingTop() + iconSize / 2;
        float half = iconSize / 2;
        for (int i = 1; i < count; i++) {
            paint.setColor(steps.get(i).getState() == 1 ? completedLineColor : unCompletedLineColor);
            float x = getPaddingLeft() + slot * (i + 0.5f);
            canvas.drawLine(x - slot + half, y, x - half, y, paint);
        }
        for (int i = 0; i < count; i++) {
            StepBean step = steps.get(i);
            // State 0 counts as not completed here, while the library draws its attention icon for
            // the current step, state 0.
            boolean completed = step.getState() == 1;
            float x = getPaddingLeft() + slot * (i + 0.5f);
            Drawable icon = completed ? completeIcon : defaultIcon;
            if (icon != null) {
                icon.setBounds((int) (x - half), (int) (y - half), (int) (x + half), (int) (y + half));
                icon.draw(canvas);
            } else {
                paint.setColor(completed ? completedLineColor : unCompletedLineColor);
                canvas.drawCircle(x, y, completed ? half : half / 2, paint);
            }
            if (step.getName() != null && !step.getName().isEmpty()) {
                // Names take the line colours here rather than the library's separate text
                // colours.
                paint.setColor(completed ? completedLineColor : unCompletedLineColor);
                canvas.drawText(step.getName(), x, y + half + textSize * 1.3f, paint);
            }
        }
    }
}
