/*
 * Runs the breathing guide screen: a transparent SurfaceView animated by SurfaceRenderer, with a
 * countdown label, on top of the shared audio/text fragment. onCreateView builds the renderer with
 * a start fraction restored from the saved bundle (0.5 by default), registers this fragment as the
 * surface callback, and applies fixed 4.5 s in and 6 s out timings, which onResume applies again.
 * The surface callbacks keep mSurfaceIsAvailable up to date and pass it to the base class's
 * drawing-thread check. Each onProgress tick updates the countdown, starts a fade in the last two
 * seconds and draws one frame. onComplete zeroes the label, hides the surface, rebuilds the menu
 * once and moves forward.
 */
package uk.co.norbenex.breathingguide;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbenex.util.DateTimeUtils;

import uk.co.norbenex.R;
import uk.co.norbenex.SyncedAudioTextFragment;

public class BreathGuideFragment extends SyncedAudioTextFragment implements SurfaceHolder.Callback {

    private static final String TAG = "BreathGuideFragment";

    private static final String BUNDLE_KEY_START_FRACTION = "startFraction";

    /**
     * The length of the closing fade. onProgress starts fading once less than this much time
     * remains, and the renderer scales alpha by remaining time over this value.
     */
    private static final int FADE_OUT_MILLS = 2000;

    /**
     * Passed to the renderer constructor, but the setTimes calls that follow replace it with
     * BREATH_TIMINGS.
     */
    private static final int DEFAULT_BREATH_TIME_SECONDS = 5;

    /**
     * One cycle lasts 10.5 s, so the in-breath takes 4.5 / 10.5 ≈ 0.43 of it.
     */
    private static final BreathTimings BREATH_TIMINGS = new BreathTimings(4.5f, 6f);

    /**
     * Kept with mActionBarMenuInflator so onComplete can clear and re-inflate the menu later.
     */
    private Menu mActionBarMenu;

    /**
     * True between surfaceChanged and surfaceDestroyed. It is the flag passed to the base
     * drawing-thread check.
     */
    private boolean mSurfaceIsAvailable;

    private SurfaceView mSurfaceView;

    private SurfaceRenderer mSurfaceRenderer;

    private TextView mTimeRemainingTextView;

    private MenuInflater mActionBarMenuInflator;

    private View mRootLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContentView = inflater.inflate(R.layout.screen_breath_guide, container, false);

        initialize(inflater, container, savedInstanceState);

        mRootLayout = mContentView.findViewById(R.id.breath_guide_root_layout);

        mTimeRemainingTextView = (TextView) mContentView.findViewById(R.id.time_remaining_text_view);

        mSurfaceView = (SurfaceView) mContentView.findViewById(R.id.surface_view);

        // The position in the breath cycle where the wave starts. With the in-breath share near
        // 0.43, the default 0.5 falls early in the out-breath.
        float startFraction = 0.5f;

        if (savedInstanceState != null) {
            // onSaveInstanceState stores this value only when a renderer existed. Without the key,
            // Bundle.getFloat returns 0, which starts the wave at the beginning of an in-breath.
            startFraction = savedInstanceState.getFloat(BUNDLE_KEY_START_FRACTION);
        }

        // A retained instance whose exercise already finished builds no renderer and goes straight
        // back to the finished state.
        if (mExerciseIsComplete) {
            onComplete();
        } else {
            // The surface is drawn above the window. With the TRANSPARENT format and the
            // renderer's CLEAR fill, the layout behind shows through everywhere except the wave
            // and circle.
            mSurfaceView.setZOrderOnTop(true);

            mSurfaceRenderer = new SurfaceRenderer(
                    mContext, DEFAULT_BREATH_TIME_SECONDS, startFraction);

            final SurfaceHolder surfaceHolder = mSurfaceView.getHolder();

            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

            surfaceHolder.addCallback(this);

            mSurfaceRenderer.setTimes(
                    BREATH_TIMINGS.inBreathTimeSeconds, BREATH_TIMINGS.outBreathTimeSeconds);
        }

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBar(R.string.title_breath_guide);

        if (mExerciseIsComplete) {
            onComplete();
        } else {
            // The renderer was only created when the exercise was not complete, which is the same
            // condition as this branch.
            mSurfaceRenderer.setTimes(
                    BREATH_TIMINGS.inBreathTimeSeconds, BREATH_TIMINGS.outBreathTimeSeconds);

            checkDrawingThreadState();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        mActionBarMenu = menu;
        mActionBarMenuInflator = inflater;

        inflater.inflate(R.menu.common_next_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The renderer is null when the view was created after completion, so nothing is saved in
        // that case.
        if (mSurfaceRenderer != null) {
            outState.putFloat(BUNDLE_KEY_START_FRACTION, mSurfaceRenderer.getCurrentFraction());
        }
    }

    @Override
    protected void checkDrawingThreadState() {
        // Supplies the base class with whether a surface currently exists.
        checkDrawingThreadState(mSurfaceIsAvailable);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Empty.
    }

    /**
     * The renderer needs the surface size, which arrives here rather than in surfaceCreated. The
     * size is set before the flag, so drawing can only start with the dimensions already known.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceRenderer.setSurface(holder, width, height);

        mSurfaceIsAvailable = true;

        checkDrawingThreadState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared before the check so the base class sees that the surface is gone.
        mSurfaceIsAvailable = false;

        checkDrawingThreadState();
    }

    @Override
    protected void onComplete() {
        super.onComplete();

        mTimeRemainingTextView.setText(DateTimeUtils.toMinutesAndSecondsString(0L));

        mSurfaceView.setVisibility(View.INVISIBLE);

        // Only the first completion marks the exercise done and rebuilds the menu. Later calls,
        // such as from onResume, only repeat the label, visibility and forward steps.
        if (!mExerciseIsComplete) {
            mExerciseIsComplete = true;

            if (mActionBarMenu != null) {
                mActionBarMenu.clear();
                // Falls back to a new MenuInflater if onCreateOptionsMenu never stored one.
                onCreateOptionsMenu(mActionBarMenu,
                        mActionBarMenuInflator == null ? new MenuInflater(mContext) : mActionBarMenuInflator);
            }
        }

        onForward();

        // Allow the screen to turn off again.
        mRootLayout.setKeepScreenOn(false);
    }

    @Override
    protected void onProgress(long elapsedTimeMillis, long timeRemainingMillis) {
        mTimeRemainingTextView.setText(DateTimeUtils.toMinutesAndSecondsString(timeRemainingMillis));

        // For example, with 1500 ms left the renderer is told to fade, and the next frame gets
        // alpha round(1500 / 2000 × 255) = 191.
        if (timeRemainingMillis < FADE_OUT_MILLS) {
            mSurfaceRenderer.fadeOut(FADE_OUT_MILLS);
        }

        mSurfaceRenderer.drawFrame(elapsedTimeMillis, timeRemainingMillis);
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

    /**
     * Holds the fixed in-breath and out-breath durations in seconds.
     */
    private static class BreathTimings {
        float inBreathTimeSeconds;
        float outBreathTimeSeconds;

        BreathTimings(float inBreathTimeSeconds, float outBreathTimeSeconds) {
            this.inBreathTimeSeconds = inBreathTimeSeconds;
            this.outBreathTimeSeconds = outBreathTimeSeconds;
        }
    }
}
