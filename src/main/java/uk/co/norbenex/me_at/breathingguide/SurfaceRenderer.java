/*
 * Animates a breathing guide on a SurfaceHolder: a cosine wave that scrolls leftwards and a circle
 * at the horizontal centre that rides the wave. The constructor builds the paints and sets equal
 * in and out times. setSurface records the size and rebuilds the y lookup tables through
 * calculateValues. Each drawFrame advances the cycle position mCurrentFraction by elapsed time,
 * steps any fade or timing transition, and traces the wave from those tables. setTimes either
 * applies new timings at once or blends them over TRANSITION_DURATION across later frames, and
 * updateTimings rescales the cycle position so the phase is kept. drawFrame draws through the
 * holder that setSurface stores.
 */
package uk.co.norbenex.me_at.breathingguide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.MathUtils;

/**
 * The public and package entry points that change or read animation state are synchronized on this
 * instance, so timing changes, fades and surface changes cannot interleave with a frame that is
 * being drawn.
 */
public class SurfaceRenderer {

    private static final String LOG_TAG = "SurfaceRenderer";

    private static final long RATE_REPORTING_PERIOD_MILLIS = 20000L;
    private static final boolean RATE_MONITORING_ENABLED = false;
    private static final String RATE_REPORTING_UNIT = "fps";
    private static final String RATE_REPORTING_NAME = "Frame rate";

    /**
     * Seconds over which a non-instant setTimes call blends old timings into new ones.
     */
    private static final float TRANSITION_DURATION = 0.5f;

    // TODO: move these values to resources.
    private static final int WAVE_LINE_COLOUR = 0xdae0f8;
    /**
     * These colour constants carry no alpha byte; updateLinePaint ORs the current fade alpha into
     * the top byte.
     */
    private static final int CIRCLE_LINE_COLOUR = 0xffffff;
    private static final int CIRCLE_FILL_COLOUR = 0xffffff;
    private static final int TRANSPARENT_BACKGROUND_COLOUR = 0x00000000;

    /**
     * Peak wave displacement from the vertical centre, e.g. a 1080x600 surface gives halves 540
     * and 300, so the amplitude is 0.6 * 300 = 180 pixels.
     */
    private static final float WAVE_AMPLITUDE_FRACTION_OF_MIN_HALF_SIDE = 0.6f;

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mSurfaceHalfWidth;
    private int mSurfaceHalfHeight;
    private float mSurfaceHalfWidthAsFloat;
    private float mSurfaceHalfHeightAsFloat;
    /**
     * Derived from the surface size in setSurface; every value here is recomputed there whenever
     * the surface changes.
     */
    private float mWaveAmplitudeAsFloat;

    private Paint mWaveLinePaint;
    private Paint mCircleLinePaint;
    private Paint mCircleFillPaint;
    private int mCircleRadiusPixels;
    private int mCircleRadiusPixelsLarge;
    /**
     * Y coordinates of one in-breath and one out-breath segment, indexed by pixel offset from the
     * segment start and rebuilt by calculateValues.
     */
    private float[] mInBreathYValues;
    private float[] mOutBreathYValues;

    /**
     * Each phase has a current value, plus the old and new values that a transition interpolates
     * between; the in and out totals include their pause.
     */
    private float mInTimeSeconds;
    private float mOldInTimeSeconds;
    private float mNewInTimeSeconds;

    private float mInTimePauseSeconds;
    private float mOldInTimePauseSeconds;
    private float mNewInTimePauseSeconds;

    private float mOutTimeSeconds;
    private float mOldOutTimeSeconds;
    private float mNewOutTimeSeconds;

    private float mOutTimePauseSeconds;
    private float mOldOutTimePauseSeconds;
    private float mNewOutTimePauseSeconds;


    /**
     * Shares of one full cycle taken by the in-breath and the out-breath; the two add up to 1.
     */
    private float mInFraction;
    private float mOutFraction;
    /**
     * Position within the breathing cycle in [0, 1); values below mInFraction are in-breath.
     */
    private float mCurrentFraction;
    private float mStartFraction;
    /**
     * Cycle advance per millisecond, e.g. an 8 second cycle gives 1/8000.
     */
    private float mFractionPerMillis;

    /**
     * Converts a pixel offset into a cosine angle, so the active part of a segment spans exactly
     * pi radians.
     */
    private double mInPixelsToRadiansMultiplier;
    private double mOutPixelsToRadiansMultiplier;

    private SurfaceHolder mSurfaceHolder;

    private RateMonitor mRateMonitor;

    /**
     * Timestamp of the previous frame; zero means no frame has been drawn yet.
     */
    private long mLastFrameElapsedRealtimeMillis;

    private Path mWavePath;

    /**
     * Milliseconds to leave out of the next frame's elapsed time; drawFrame clears it after use.
     */
    public long milisecondsPaused;

    private float transitionElapsed;
    private boolean transitioning = false;
    private boolean fadingIn = true;
    private boolean fadingOut = false;

    /**
     * Opacity from 0 to 1 applied to all paints; starting at 0 with fadingIn true makes the first
     * frames fade in.
     */
    float paintAlpha = 0;

    // Y position of the circle; while it is null, the circle isn't drawn.
    Float circleY =
            null;

    /**
     * startFraction is the cycle position shown on the first frame; the initial timings have equal
     * in and out times with no pauses, giving fractions of 0.5 each.
     */
    SurfaceRenderer(Context context, float inOutTimeSeconds,
                    float startFraction) {
        Resources resources = context.getResources();

        float waveLineThickness = resources.getDimension(R.dimen.breath_guide_wave_line_thickness);
        mCircleRadiusPixels = (int) resources.getDimension(R.dimen.breath_guide_circle_radius);
        mCircleRadiusPixelsLarge = (int) resources.getDimension(R.dimen.breath_guide_circle_radius_large);
        int circleBorderThickness = (int) resources.getDimension(R.dimen.breath_guide_circle_border_thickness);

        mStartFraction = startFraction;

        mWaveLinePaint = new Paint();
        mWaveLinePaint.setColor(WAVE_LINE_COLOUR);
        mWaveLinePaint.setAntiAlias(true);
        mWaveLinePaint.setStyle(Paint.Style.STROKE);
        mWaveLinePaint.setStrokeWidth(waveLineThickness);
        mWavePath = new Path();
                             
        mCircleFillPaint = new Paint();
        mCircleFillPaint.setColor(CIRCLE_FILL_COLOUR);
        mCircleFillPaint.setAntiAlias(false);
        mCircleFillPaint.setStyle(Paint.Style.FILL);

        mCircleLinePaint = new Paint();
        mCircleLinePaint.setColor(CIRCLE_LINE_COLOUR);
        mCircleLinePaint.setAntiAlias(true);
        mCircleLinePaint.setStyle(Paint.Style.STROKE);
        mCircleLinePaint.setStrokeWidth(circleBorderThickness);
        // Applied instantly so the fractions and tables exist before any transition could read
        // them.
        setTimes(inOutTimeSeconds, 0, inOutTimeSeconds,0, true);
    }

    /**
     * Builds each colour by placing paintAlpha * 255 in the alpha byte, e.g. paintAlpha 0.5 gives
     * alpha 127 on the lines and 76 on the fill, which is kept at 60% of the line opacity.
     */
    void updateLinePaint()
    {
        int colour = ((int) (paintAlpha * 255) << 24) | WAVE_LINE_COLOUR;
        mWaveLinePaint.setColor(colour);
        int circleColor = ((int) (paintAlpha * 255) << 24) | CIRCLE_LINE_COLOUR;
        int circleFillColor = ((int) (paintAlpha * 255 * 0.6) << 24) | CIRCLE_FILL_COLOUR;
        mCircleLinePaint.setColor(circleColor);
        mCircleFillPaint.setColor(circleFillColor);
    }


    /**
     * Must be called whenever the surface size changes, because the lookup tables hold absolute
     * pixel positions.
     */
    public synchronized void setSurface(SurfaceHolder surfaceHolder,
                                           int surfaceWidth, int surfaceHeight) {

        mSurfaceHolder = surfaceHolder;
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        mSurfaceHalfWidth = mSurfaceWidth / 2;
        mSurfaceHalfHeight = mSurfaceHeight / 2;
        mSurfaceHalfWidthAsFloat = 0.5f * mSurfaceWidth;
        mSurfaceHalfHeightAsFloat = 0.5f * mSurfaceHeight;
        mWaveAmplitudeAsFloat = WAVE_AMPLITUDE_FRACTION_OF_MIN_HALF_SIDE *
                Math.min(mSurfaceHalfWidth, mSurfaceHalfHeight);

        // Rebuilds the y tables for the new width, height and amplitude.
        calculateValues();
    }


    public synchronized void drawFrame() {
        try {

            long now = System.currentTimeMillis();

            // Time since the previous frame, less any paused time, so a pause does not jump the
            // animation forward.
            long millisElapsed = now - mLastFrameElapsedRealtimeMillis - milisecondsPaused;
            // On the very first frame the elapsed value is measured from zero and meaningless, so
            // fades and transitions are skipped.
            if (mLastFrameElapsedRealtimeMillis != 0L) {
                try {
                    if (fadingIn) {
                        // Alpha changes by 1 per second, so a full fade in or out takes about one
                        // second.
                        paintAlpha += millisElapsed / 1000f;
                        if (paintAlpha >= 1) {
                            paintAlpha = 1;
                            fadingIn = false;
                        }
                        updateLinePaint();
                    }

                    if (fadingOut) {
                        paintAlpha -= millisElapsed / 1000f;
                        if (paintAlpha <= 0) {
                            paintAlpha = 0;
                            fadingOut = false;
                        }
                        updateLinePaint();
                    }

                    if (transitioning) {
                        // Each step re-interpolates all four timings and calls updateTimings,
                        // which rescales the cycle position so the circle keeps its place in the
                        // breath as the fractions change.
                        transitionElapsed += millisElapsed / 1000f;
                        if (transitionElapsed >= TRANSITION_DURATION) {
                            transitionElapsed = TRANSITION_DURATION;
                            transitioning = false;
                        }
                        float progress = transitionElapsed / TRANSITION_DURATION;
                        mInTimeSeconds = MathUtils.interpolate(mOldInTimeSeconds, mNewInTimeSeconds, progress);
                        mInTimePauseSeconds = MathUtils.interpolate(mOldInTimePauseSeconds, mNewInTimePauseSeconds, progress);
                        mOutTimeSeconds = MathUtils.interpolate(mOldOutTimeSeconds, mNewOutTimeSeconds, progress);
                        mOutTimePauseSeconds = MathUtils.interpolate(mOldOutTimePauseSeconds, mNewOutTimePauseSeconds, progress);
                        updateTimings();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            milisecondsPaused = 0;


            // The first frame ignores whatever updateTimings left in mCurrentFraction and starts
            // at mStartFraction.
            if (mLastFrameElapsedRealtimeMillis != 0L) {
                // The modulo wraps the cycle back to 0 after a full breath.
                mCurrentFraction = (mCurrentFraction + millisElapsed * mFractionPerMillis) % 1f;
            } else {
                // The animation has just been fired.
                mCurrentFraction = mStartFraction;
            }



            // Taken after the state update, so the next frame's elapsed time starts from here.
            mLastFrameElapsedRealtimeMillis = System.currentTimeMillis();

            Canvas canvas = mSurfaceHolder.lockCanvas();

            if (canvas == null) {
                return;
            }



            // Clears every pixel to fully transparent so the previous frame is erased and whatever
            // lies under the surface shows through.
            canvas.drawColor(TRANSPARENT_BACKGROUND_COLOUR, PorterDuff.Mode.CLEAR);

            int currentBreathXStart;
            int currentBreathXEnd;

            // TODO can be optimized.
            if (mCurrentFraction < mInFraction)
            {
                // In-breathing.
                currentBreathXStart = (int) (mSurfaceHalfWidthAsFloat * (1 - mCurrentFraction));
                // The current in-breath segment starts at the half width when the fraction is 0
                // and moves left as it grows, e.g. half width 500, in fraction 0.5 and fraction
                // 0.2 give a start of 400 and an end of 650.
                currentBreathXEnd = (int) (currentBreathXStart + mSurfaceHalfWidthAsFloat * mInFraction);

                // The circle stays at the centre x, so its height is the table entry at the
                // centre's offset into the segment: 500 - 400 = 100 in the example.
                int index = mSurfaceHalfWidth - currentBreathXStart;
                if (index < mOutBreathYValues.length)
                {
                    circleY = mInBreathYValues[index];
                }
                else
                {
                    LogManager.log("Breathing in - mSurfaceHalfWidth = " + mSurfaceHalfWidth + ", currentBreathXStart = " + currentBreathXStart + ", index = " + index + ", mOutBreathYValues.size = " + mOutBreathYValues.length);
                }
            }
            else
            {
                // Out-breathing.
                currentBreathXEnd = (int) (mSurfaceHalfWidthAsFloat * (1 + mInFraction - mCurrentFraction));
                // During the out-breath the in-breath segment has moved left of centre, e.g.
                // fraction 0.7 with the same values gives an end of 500 * 0.8 = 400 and a start of
                // 150.
                currentBreathXStart = (int) (currentBreathXEnd - mSurfaceHalfWidthAsFloat * mInFraction);

                // Offset of the centre into the out-breath segment, which starts where the
                // in-breath ends.
                int index = mSurfaceHalfWidth - currentBreathXEnd;

                if (index < mOutBreathYValues.length)
                {
                    circleY = mOutBreathYValues[index];
                }
                else
                {
                    LogManager.log("Breathing out  - mSurfaceHalfWidth = " + mSurfaceHalfWidth + ", currentBreathXStart = " + currentBreathXStart + ", index = " + index + ", mOutBreathYValues.size = " + mOutBreathYValues.length);
                }
            }


            // One full cycle spans half the surface width, so these are the same segment one cycle
            // to the left (the previous breath) and one cycle to the right (the next breath).
            int currentBreathLocalXStart = currentBreathXStart - mSurfaceHalfWidth;
            int currentBreathLocalXEnd = currentBreathXEnd - mSurfaceHalfWidth;

            int currentBreathXRecoveryStart = currentBreathXStart + mSurfaceHalfWidth;
            int currentBreathXRecoveryEnd = currentBreathXEnd + mSurfaceHalfWidth;

            float yValue;

            mWavePath.reset();

            int x;

            // The previous in-breath is drawn only if part of it still lies right of x = 0; the
            // path starts at the left edge.
            if (currentBreathLocalXEnd > 0)
            {
                x = Math.max(0, currentBreathLocalXStart);

                yValue = mInBreathYValues[x - currentBreathLocalXStart];

                mWavePath.moveTo(0, yValue);

                while (++x < currentBreathLocalXEnd)
                {
                    yValue = mInBreathYValues[x - currentBreathLocalXStart];
                    mWavePath.lineTo(x, yValue);
                }
            }
            
            // The previous out-breath fills the gap from the previous in-breath's end up to the
            // current in-breath's start.
            if (currentBreathXStart > 0)
            {
                x = Math.max(0, currentBreathLocalXEnd);

                // If the previous in-breath was off screen, the path has not begun yet and must
                // start here with moveTo.
                if (x == 0)
                {
                    yValue = mOutBreathYValues[x - currentBreathLocalXEnd];

                    mWavePath.moveTo(0, yValue);
                    x++;
                }

                while (x < currentBreathXStart)
                {
                    yValue = mOutBreathYValues[x - currentBreathLocalXEnd];
                    mWavePath.lineTo(x, yValue);
                    x++;
                }
            }

            // When the current in-breath starts exactly at the left edge nothing has been drawn
            // before it, so the path starts here.
            if (currentBreathXStart == 0)
            {
                x = 0;

                yValue = mInBreathYValues[x - currentBreathXStart];
                mWavePath.moveTo(0, yValue);
                x++;
            }
            else
            {
                x = currentBreathXStart;
            }

            // Current in-breath, indexed relative to its own start.
            while (x < currentBreathXEnd)
            {
                yValue = mInBreathYValues[x - currentBreathXStart];
                mWavePath.lineTo(x, yValue);
                x++;
            }

            x = currentBreathXEnd;
            // Current out-breath, up to and including the start of the next in-breath, which is
            // why the next loop begins one pixel later.
            while (x <= currentBreathXRecoveryStart)
            {
                yValue = mOutBreathYValues[x - currentBreathXEnd];
                mWavePath.lineTo(x, yValue);
                x++;
            }

            // The next in-breath is clipped at the right edge of the surface.
            int recoveryXLimit = Math.min(currentBreathXRecoveryEnd, mSurfaceWidth);
            x = currentBreathXRecoveryStart + 1;

            while (x < recoveryXLimit)
            {
                yValue = mInBreathYValues[x - currentBreathXRecoveryStart];
                mWavePath.lineTo(x, yValue);
                x++;
            }

            x = currentBreathXRecoveryEnd;
            // The next out-breath fills whatever remains up to the surface width.
            while (x < mSurfaceWidth)
            {
                yValue = mOutBreathYValues[x - currentBreathXRecoveryEnd];
                mWavePath.lineTo(x, yValue);
                x++;
            }

            canvas.drawPath(mWavePath, mWaveLinePaint);

            // Only draw the circle once its position is known.
            if (circleY != null)
                drawCircle(canvas, mSurfaceHalfWidth, circleY);

            mSurfaceHolder.unlockCanvasAndPost(canvas);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scales the radius by how high y sits within the out-breath table's range: at the lowest y
     * (top of the wave) the flipped ratio is 1 and the large radius is used, e.g. radii 20 and 40
     * with y halfway give 30.
     */
    private void drawCircle(Canvas canvas, float x, float y)
    {
        // The range is found by scanning the whole out-breath table on every call.
        float max = Float.MIN_VALUE;
        float min = Float.MAX_VALUE;
        for (int i = 0; i < mOutBreathYValues.length; i++) {
            if (mOutBreathYValues[i] > max)
                max = mOutBreathYValues[i];
            if (mOutBreathYValues[i] < min)
                min = mOutBreathYValues[i];
        }

        float normaliser = max - min;
        float distanceFromTop = y - min;
        float ratio = distanceFromTop / normaliser;

        //gotta flip it
        float flip = 1f - ratio;
        float circleSizeRatio = mCircleRadiusPixels + (flip * (mCircleRadiusPixelsLarge - mCircleRadiusPixels));
        canvas.drawCircle(x, y, circleSizeRatio, mCircleFillPaint);
    }

    /**
     * The stored in and out times include their pauses; for example, in 4 s with a 1 s pause
     * becomes 5 s. A non-instant call snapshots the current values as the start of a blend that
     * drawFrame completes over TRANSITION_DURATION.
     */
    synchronized void setTimes(float inTimeSeconds,
                      float inTimePauseSeconds,
                      float outTimeSeconds,
                      float outTimePauseSeconds,
                      boolean instantaneously) {
        if (instantaneously) {
            mInTimeSeconds = inTimeSeconds + inTimePauseSeconds;
            mOutTimeSeconds = outTimeSeconds + outTimePauseSeconds;
            mInTimePauseSeconds = inTimePauseSeconds;
            mOutTimePauseSeconds = outTimePauseSeconds;

            updateTimings();
        } else {
            mOldInTimeSeconds = mInTimeSeconds;
            mOldInTimePauseSeconds = mInTimePauseSeconds;
            mOldOutTimeSeconds = mOutTimeSeconds;
            mOldOutTimePauseSeconds = mOutTimePauseSeconds;

            mNewInTimeSeconds = inTimeSeconds + inTimePauseSeconds;
            mNewOutTimeSeconds = outTimeSeconds + outTimePauseSeconds;
            mNewInTimePauseSeconds = inTimePauseSeconds;
            mNewOutTimePauseSeconds = outTimePauseSeconds;

            transitionElapsed = 0;
            transitioning = true;
        }

    }

    /**
     * Keeps the relative position within the current phase, e.g. moving from in/out 4 s/4 s to 2
     * s/6 s changes the in fraction from 0.5 to 0.25, so a position of 0.2 in the in-breath
     * becomes 0.2 * 0.25 / 0.5 = 0.1.
     */
    void updateTimings() {
        float totalTimeSeconds = mInTimeSeconds + mOutTimeSeconds;
        float newInFraction = mInTimeSeconds / totalTimeSeconds;
        float newOutFraction = mOutTimeSeconds / totalTimeSeconds;
        float newCurrentFraction;

        if (mCurrentFraction < mInFraction) {
            // In-breathing
            newCurrentFraction = mCurrentFraction * newInFraction / mInFraction;
        } else {
            newCurrentFraction = newInFraction +
                    (mCurrentFraction - mInFraction) * newOutFraction / mOutFraction;
        }

        mInFraction = newInFraction;
        mOutFraction = newOutFraction;
        mCurrentFraction = newCurrentFraction;

        mFractionPerMillis = 1f / (totalTimeSeconds * 1000f);

        calculateValues();
    }

    private void calculateValues() {
        // The active share excludes the pause, e.g. an in fraction of 0.5 with a 1 s pause in 5 s
        // gives 0.5 * (1 - 0.2) = 0.4.
        float inActiveFraction = mInFraction * (1f - (mInTimePauseSeconds / mInTimeSeconds));
        float outActiveFraction = mOutFraction * (1f - (mOutTimePauseSeconds / mOutTimeSeconds));

        // With half width 500 and active share 0.4 the cosine covers pi over 200 pixels.
        mInPixelsToRadiansMultiplier = Math.PI / (mSurfaceHalfWidthAsFloat * inActiveFraction);
        mOutPixelsToRadiansMultiplier = Math.PI / (mSurfaceHalfWidthAsFloat * outActiveFraction);


        // The two extra entries cover truncation and the drawing loops reaching one past a
        // segment's pixel width; in the example this gives 2 + 250 = 252 entries with 202 active.
        int inFractionIndices = 2 + (int) (mSurfaceHalfWidthAsFloat * mInFraction);
        int outFractionIndices = 2 + (int) (mSurfaceHalfWidthAsFloat * mOutFraction);

        int inActiveIndices = 2 + (int) (mSurfaceHalfWidthAsFloat * inActiveFraction);
        int outActiveIndices = 2 + (int) (mSurfaceHalfWidthAsFloat * outActiveFraction);


        mInBreathYValues = new float[inFractionIndices];
        mOutBreathYValues = new float[outFractionIndices];

        int x = 0;

        while (x < inActiveIndices) {
            // The in-breath goes from centre plus amplitude to centre minus amplitude as the
            // cosine runs from 0 to pi; in screen coordinates, where y grows downward, that is a
            // rise.
            mInBreathYValues[x] = (float) (mSurfaceHalfHeightAsFloat +
                    mWaveAmplitudeAsFloat * Math.cos(x * mInPixelsToRadiansMultiplier));
            x++;
        }

        while (x < inFractionIndices) {
            // The in-breath pause holds the wave at its highest on screen.
            mInBreathYValues[x] = mSurfaceHalfHeightAsFloat - mWaveAmplitudeAsFloat;
            x++;
        }

        x = 0;

        while (x < outActiveIndices) {
            // The out-breath mirrors the in-breath, falling from the top back to the bottom.
            mOutBreathYValues[x] = (float) (mSurfaceHalfHeightAsFloat -
                    mWaveAmplitudeAsFloat * Math.cos(x * mOutPixelsToRadiansMultiplier));
            x++;
        }

        while (x < outFractionIndices) {
            // The out-breath pause holds the wave at its lowest point.
            mOutBreathYValues[x] = mSurfaceHalfHeightAsFloat + mWaveAmplitudeAsFloat;
            x++;
        }
    }



    /**
     * Starts at full opacity and lowers paintAlpha by 1 per second over the following frames.
     */
    public synchronized void fadeOut() {
        paintAlpha = 1;
        fadingOut = true;
    }
}
