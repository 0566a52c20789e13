package com.norbenex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Fills the view with a radial gradient from the inner colour at the centre to the outer colour at
 * the farthest corner. Subclasses pick the two colour resources.
 */
public class RadialGradientView extends View {
    private static final String LOG_TAG = "RadialGradientView";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mInnerColour;
    private int mOuterColour;

    public RadialGradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RadialGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadialGradientView(Context context) {
        super(context);
    }

    protected void setColourResources(int innerColourRes, int outerColourRes) {
        mInnerColour = ContextCompat.getColor(getContext(), innerColourRes);
        mOuterColour = ContextCompat.getColor(getContext(), outerColourRes);
        updateShader(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPaint(mPaint);
    }

    private void updateShader(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Half the diagonal reaches the corners, so the outer colour is met exactly there.
        float radius = (float) Math.hypot(width, height) / 2f;
        mPaint.setShader(new RadialGradient(width / 2f, height / 2f, radius, mInnerColour, mOuterColour, Shader.TileMode.CLAMP));
    }
}
