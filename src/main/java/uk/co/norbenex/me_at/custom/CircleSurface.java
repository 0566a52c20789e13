/*
 * A SurfaceView whose child drawing is clipped to a circle, computed once at construction from the
 * JS host's screen width.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.SurfaceView;

import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class CircleSurface extends SurfaceView {

    private static final float MARGIN = MiscUtils.dpToPixels(0);
    private Path clipPath;

    public CircleSurface(Context context) {
        super(context);
        init();
    }

    public CircleSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clipPath = new Path();
        // Example: if dpToPixels of the screen width gives 720, r is 360 (MARGIN is
        // dpToPixels(0)), so the circle is centred at x 360, y dpToPixels(150), with radius 360
        // minus dpToPixels(10).
        float r = (MiscUtils.dpToPixels((float) JSSurveyHost.instance.getScreenWidth()) / 2) - MARGIN;
        clipPath.addCircle(r, MiscUtils.dpToPixels(150), r - MiscUtils.dpToPixels(10), Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
}
