/*
 * Draws each breathing-guide frame on a SurfaceHolder: a scrolling cosine wave and a circle fixed
 * at the horizontal centre that rides on it. The breath cycle is a fraction in [0, 1), and values
 * below mInFraction are the in-breath. drawFrame advances that fraction by elapsed time, and one
 * full cycle spans half the surface width, with the rising and falling halves sized by the in and
 * out shares. setTimes and setSurface both rebuild the y-value lookup tables through
 * calculateValues, so setSurface must run before drawFrame. setSurface, setTimes, drawFrame and
 * fadeOut are synchronized on the instance, so a size or timing change can't interleave with a
 * frame being drawn.
 */
package uk.co.norbenex.breathingguide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

import uk.co.norbenex.me_at.breathingguide.RateMonitor;

import uk.co.norbenex.R;

public class SurfaceRenderer {

    private static final String LOG_TAG = "SurfaceRenderer";

    private static final int CIRCLE_FILL_COLOUR = Color.WHITE;
    private static final int CIRCLE_LINE_COLOUR = Color.WHITE;

    /**
     * An opaque ARGB colour, because the top byte is ff.
     */
    private static final int WAVE_LINE_COLOUR = 0xffdae0f8;

    /**
     * Paired with PorterDuff CLEAR in drawFrame to wipe the last frame to full transparency.
     */
    private static final int TRANSPARENT_BACKGROUND_COLOUR = 0x0;

    /**
     * For example, on a 1080×600 surface the amplitude is min(540, 300) × 0.6 = 180 px.
     */
    private final static float WAVE_AMPLITUDE_FRACTION_OF_MIN_HALF_SIDE = 0.6f;

    private final static boolean RATE_MONITORING_ENABLED = false;

    /** The period in milliseconds between reports of the rate. */
    private final static long RATE_REPORTING_PERIOD_MILLIS = 20000;

    private final static String RATE_REPORTING_NAME = "Frame rate";

    private final static String RATE_REPORTING_UNIT = "fps";

    private int mSurfaceWidth;

    private int mSurfaceHeight;

    private int mCircleRadiusPixels;

    private int mSurfaceHalfHeight;

    private int mSurfaceHalfWidth;

    private float mSurfaceHalfWidthAsFloat;

    private float mSurfaceHalfHeightAsFloat;

    /**
     * Used on the first frame and whenever the advanced fraction comes out negative.
     */
    private float mStartFraction;

    private float mWaveAmplitudeAsFloat;

    private float mInTimeSeconds;

    private float mOutTimeSeconds;

    /**
     * mInFraction and mOutFraction are the in and out shares of the cycle and sum to 1. Both are
     * zero only until the first setTimes.
     */
    private float mInFraction;

    private float mOutFraction;

    /**
     * The fraction of a cycle that passes per millisecond. For a 10.5 s cycle this is 1 / 10500 ≈
     * 0.0000952.
     */
    private float mFractionPerMillis;

    private float mCurrentFraction;

    /**
     * Zero means no frame has been drawn yet, so the next frame starts from mStartFraction.
     */
    private long mLastFrameElapsedRealtimeMillis;

    private SurfaceHolder mSurfaceHolder;

    private Paint mWaveLinePaint;

    private Path mWavePath;

    private Paint mCircleFillPaint;

    private Paint mCircleLinePaint;

    /**
     * Radians per pixel, chosen so that π, half a cosine period, spans exactly one in-breath or
     * out-breath segment.
     */
    private double mInPixelsToRadiansMultiplier;

    private double mOutPixelsToRadiansMultiplier;

    /**
     * Indexed by pixel offset from the start of a segment, giving the y value of the wave there.
     */
    private float[] mInBreathYValues;

    private float[] mOutBreathYValues;

    private RateMonitor mRateMonitor;

    /**
     * Set by fadeOut and never cleared. Once paintAlpha reaches 0, drawFrame stops changing the
     * paints.
     */
    private boolean fadingOut = false;

    private long mFadeOutMills;

    private int paintAlpha = 255;

    SurfaceRenderer(final Context context, final float inBreathTimeSeconds, final float startFraction) {
        final Resources resources = context.getResources();

        final float mInBreathTimeSeconds = inBreathTimeSeconds;
        final float mOutBreathTimeSeconds = inBreathTimeSeconds;

        final float waveLinePixels = resources.getDimension(R.dimen.breath_guide_wave_line_thickness);

        mCircleRadiusPixels = (int) resources.getDimension(R.dimen.breath_guide_circle_radius);

        int circleBorderThicknessPixels =
                (int) resources.getDimension(R.dimen.breath_guide_circle_border_thickness);

        mStartFraction = startFraction;

        mWaveLinePaint = new Paint();
        mWaveLinePaint.setColor(WAVE_LINE_COLOUR);
        mWaveLinePaint.setAntiAlias(true);
        mWaveLinePaint.setStyle(Paint.Style.STROKE);
        mWaveLinePaint.setStrokeWidth(waveLinePixels);

        mWavePath = new Path();

        mCircleFillPaint = new Paint();
        mCircleFillPaint.setColor(CIRCLE_FILL_COLOUR);
        // Left without antialiasing. The antialiased border stroke drawn over it afterwards covers
        // the edge.
        mCircleFillPaint.setAntiAlias(false);
        mCircleFillPaint.setStyle(Paint.Style.FILL);

        mCircleLinePaint = new Paint();
        mCircleLinePaint.setColor(CIRCLE_LINE_COLOUR);
        mCircleLinePaint.setAntiAlias(true);
        mCircleLinePaint.setStyle(Paint.Style.STROKE);
        mCircleLinePaint.setStrokeWidth(circleBorderThicknessPixels);

        // Both fractions are still zero here, so setTimes keeps mCurrentFraction as it is. The
        // tables built now have no surface size and are rebuilt once setSurface runs.
        setTimes(mInBreathTimeSeconds, mOutBreathTimeSeconds);
    }

    public synchronized void setSurface(final SurfaceHolder surfaceHolder, final int width, final int height) {

        mSurfaceHolder = surfaceHolder;

        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // The integer halves serve as array indices and the circle's x. The float halves are used
        // for scaling.
        mSurfaceHalfWidth = mSurfaceWidth / 2;
        mSurfaceHalfHeight = mSurfaceHeight / 2;

        mSurfaceHalfWidthAsFloat = mSurfaceWidth * .5f;
        mSurfaceHalfHeightAsFloat = mSurfaceHeight * .5f;

        mWaveAmplitudeAsFloat = Math.min(mSurfaceHalfWidth, mSurfaceHalfHeight)
                * WAVE_AMPLITUDE_FRACTION_OF_MIN_HALF_SIDE;

        // The pixel widths of the segments depend on the surface width, so the tables must be
        // rebuilt.
        calculateValues();
    }

    public synchronized void drawFrame(final long elapsedTimeMillis, final long millisUntilFinished) {

        /* Update current fraction. */
        if (mLastFrameElapsedRealtimeMillis != 0) {
            final long frameTimeDeltaMillis = elapsedTimeMillis - mLastFrameElapsedRealtimeMillis;

            final float fractionIncrement = frameTimeDeltaMillis * mFractionPerMillis;

            // Wraps the fraction into [0, 1). For example, 0.98 plus a 300 ms step in a 10.5 s
            // cycle gives 1.0086, which becomes 0.0086.
            mCurrentFraction = (mCurrentFraction + fractionIncrement) % 1;

            // A negative result can only come from elapsedTimeMillis going backwards, and it
            // restarts at the start fraction.
            if (mCurrentFraction < 0) {
                mCurrentFraction = mStartFraction;
            }
        } else {
            mCurrentFraction = mStartFraction;
        }

        mLastFrameElapsedRealtimeMillis = elapsedTimeMillis;

        // lockCanvas can return null while the surface isn't ready. The frame is then skipped,
        // although the fraction has already advanced.
        final Canvas canvas = mSurfaceHolder.lockCanvas();

        if (canvas == null) {
            return;
        }

        canvas.drawColor(TRANSPARENT_BACKGROUND_COLOUR, PorterDuff.Mode.CLEAR);

        // X positions where the current in-breath and out-breath segments of the wave begin.
        int inStartX;
        int outStartX;

        float circleY;

        // Places the current segments so the circle at halfWidth sits f × halfWidth pixels into
        // the in-breath. For example, with halfWidth 540, f 0.2 and in-share 0.4286, inStartX is
        // 432, outStartX is 663 and the table index is 108.
        if (mCurrentFraction < mInFraction) {
            inStartX = (int) ((1f - mCurrentFraction) * mSurfaceHalfWidthAsFloat);

            outStartX = (int) (inStartX + mSurfaceHalfWidthAsFloat * mInFraction);

            circleY = mInBreathYValues[mSurfaceHalfWidth - inStartX];
        } else {
            // This is the out-breath case, mirroring the in-breath one. For example, f 0.7 gives
            // outStartX = 0.7286 × 540 = 393, index 147 and inStartX 162.
            outStartX = (int) ((1f + mInFraction - mCurrentFraction) * mSurfaceHalfWidthAsFloat);

            circleY = mOutBreathYValues[mSurfaceHalfWidth - outStartX];

            inStartX = (int) (outStartX - mSurfaceHalfWidthAsFloat * mInFraction);
        }

        // One full breath spans half the surface width.
        final int previousInStartX = inStartX - mSurfaceHalfWidth;
        final int previousOutStartX = outStartX - mSurfaceHalfWidth;
        final int nextInStartX = inStartX + mSurfaceHalfWidth;
        final int nextOutStartX = outStartX + mSurfaceHalfWidth;

        mWavePath.reset();

        if (fadingOut && paintAlpha > 0) {
            // Alpha follows the remaining time over the fade length. For example, 500 ms of 2000
            // gives round(63.75) = 64.
            paintAlpha = Math.round((millisUntilFinished / (float) mFadeOutMills) * 255);

            mWaveLinePaint.setAlpha(paintAlpha);
            mCircleFillPaint.setAlpha(paintAlpha);
            mCircleLinePaint.setAlpha(paintAlpha);
        }

        /* Previous in-breath segment. */
        if (previousOutStartX > 0) {
            int x = Math.max(0, previousInStartX);

            mWavePath.moveTo(0f, mInBreathYValues[x - previousInStartX]);

            for (x++; x < previousOutStartX; x++) {
                mWavePath.lineTo(x, mInBreathYValues[x - previousInStartX]);
            }
        }

        /* Previous out-breath segment. */
        if (inStartX > 0) {
            int x = Math.max(0, previousOutStartX);

            // moveTo is used only when this segment begins at the left edge. Otherwise lineTo
            // continues from the segment before it.
            if (x == 0) {
                mWavePath.moveTo(0f, mOutBreathYValues[x - previousOutStartX]);

                x++;
            }

            for (; x < inStartX; x++) {
                mWavePath.lineTo(x, mOutBreathYValues[x - previousOutStartX]);
            }
        }

        /* Current in-breath segment. */
        int index = inStartX;

        // When the current in-breath begins at x = 0, it opens the path. Otherwise it joins on
        // with lineTo.
        if (inStartX == 0) {
            mWavePath.moveTo(0f, mInBreathYValues[0]);

            index = inStartX + 1;
        }

        for (; index < outStartX; index++) {
            mWavePath.lineTo(index, mInBreathYValues[index - inStartX]);
        }

        /* Current out-breath segment. */
        for (int i = outStartX; i <= nextInStartX; i++) {
            mWavePath.lineTo(i, mOutBreathYValues[i - outStartX]);
        }

        /* Next in-breath segment. */
        int inEdge = Math.min(nextOutStartX, mSurfaceWidth);

        for (int i = nextInStartX + 1; i < inEdge; i++) {
            mWavePath.lineTo(i, mInBreathYValues[i - nextInStartX]);
        }

        /* Next out-breath segment. */
        for (int i = nextOutStartX; i < mSurfaceWidth; i++) {
            mWavePath.lineTo(i, mOutBreathYValues[i - nextOutStartX]);
        }

        canvas.drawPath(mWavePath, mWaveLinePaint);

        // The circle stays at the horizontal centre, and its height is the wave value looked up
        // for the current fraction.
        drawCircle(canvas, mSurfaceHalfWidth, circleY);

        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    private void drawCircle(final Canvas canvas, final float x, final float y) {
        canvas.drawCircle(x, y, mCircleRadiusPixels, mCircleFillPaint);

        canvas.drawCircle(x, y, mCircleRadiusPixels, mCircleLinePaint);
    }

    void setInTimeSeconds(final float inTimeSeconds) {
        setTimes(inTimeSeconds, mOutTimeSeconds);
    }

    void setOutTimeSeconds(final float outTimeSeconds) {
        setTimes(mInTimeSeconds, outTimeSeconds);
    }

    float getCurrentFraction() {
        return mCurrentFraction;
    }

    /**
     * Rescales mCurrentFraction to keep the same relative position within its phase. For example,
     * going from 5/5 s to 4.5/6 s, 0.25 (halfway through the in-breath) becomes 0.25 × 0.4286 /
     * 0.5 ≈ 0.214, still halfway through.
     */
    synchronized void setTimes(final float inTimeSeconds, final float outTimeSeconds) {
        mInTimeSeconds = inTimeSeconds;
        mOutTimeSeconds = outTimeSeconds;

        float totalSeconds = inTimeSeconds + outTimeSeconds;

        float newInFraction = inTimeSeconds / totalSeconds;

        float newOutFraction = outTimeSeconds / totalSeconds;

        float newCurrentFraction;

        if (mInFraction == 0 && mOutFraction == 0) {
            newCurrentFraction = mCurrentFraction;
        } else if (mCurrentFraction < mInFraction) {
            newCurrentFraction = mCurrentFraction * newInFraction / mInFraction;
        } else {
            newCurrentFraction = newInFraction + (mCurrentFraction - mInFraction) * newOutFraction / mOutFraction;
        }

        mInFraction = newInFraction;
        mOutFraction = newOutFraction;

        mCurrentFraction = newCurrentFraction;

        // For example, 10.5 s gives 1 / 10500 of a cycle per millisecond.
        mFractionPerMillis = 1f / (totalSeconds * 1000);

        calculateValues();
    }

    private void calculateValues() {
        mInPixelsToRadiansMultiplier = Math.PI / (mSurfaceHalfWidthAsFloat * mInFraction);
        mOutPixelsToRadiansMultiplier = Math.PI / (mSurfaceHalfWidthAsFloat * mOutFraction);

        // The +2 leaves room for indices that pass the truncated segment width after int casts in
        // drawFrame and its inclusive out-breath loop.
        int inBreathHalfLength = (int) (mInFraction * mSurfaceHalfWidthAsFloat) + 2;
        int outBreathHalfLength = (int) (mOutFraction * mSurfaceHalfWidthAsFloat) + 2;

        mInBreathYValues = new float[inBreathHalfLength];
        mOutBreathYValues = new float[outBreathHalfLength];

        for (int i = 0; i < inBreathHalfLength; i++) {
            // Runs from halfHeight + amplitude at cos 0 to halfHeight − amplitude at cos π. Screen
            // y grows downward, so the wave climbs during the in-breath.
            mInBreathYValues[i] = (float) (mSurfaceHalfHeightAsFloat
                    + mWaveAmplitudeAsFloat * Math.cos(i * mInPixelsToRadiansMultiplier));
        }

        for (int i = 0; i < outBreathHalfLength; i++) {
            // The mirror of the in-breath table, descending from the top. Each out-breath
            // therefore starts at the height where an in-breath ends, and the reverse.
            mOutBreathYValues[i] = (float) (mSurfaceHalfHeightAsFloat
                    - mWaveAmplitudeAsFloat * Math.cos(i * mOutPixelsToRadiansMultiplier));
        }
    }

    /**
     * It is called on every tick in the final window. It only records the fade length and the
     * flag, and drawFrame works out the alpha.
     */
    public synchronized void fadeOut(long fadeOutMills) {

        mFadeOutMills = fadeOutMills;

        fadingOut = true;
    }
}
