/*
 * Hosts a SurfaceView on which SurfaceRenderer draws a breathing animation, one frame per run of a
 * runnable posted to a main-thread Handler. Each frame calls checkDrawingThreadState, which posts
 * the runnable again only while the fragment has focus, the surface is available and drawing is
 * not manually paused, so frames chain until one condition fails. Lifecycle and surface callbacks
 * flip those flags and recheck. The public breath timings must be set by the host and are passed
 * to the renderer through setTimings.
 */
package uk.co.norbenex.me_at.breathingguide;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.managers.LogManager;

/**
 * Simple fragment that draws a breathing guide on a surface view.
 */
public class BreathGuideFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String TAG = "BreathGuideFragment";

    private static final String BUNDLE_KEY_EXERCISE_IS_COMPLETE = "exerciseIsComplete";
    private static final String BUNDLE_KEY_START_FRACTION = "startFraction";
    private static final String BUNDLE_KEY_START_ELAPSED_REALTIME_MILLIS = "startElapsedRealtimeMillis";

    /**
     * Passed to the renderer constructor together with a second argument of 0.
     */
    private static final int DEFAULT_BREATH_TIME_SECONDS = 5;

    // parameters
    private boolean mExerciseIsComplete;
    private SurfaceRenderer mSurfaceRenderer;
    private Handler mHandler;
    /**
     * A manual pause set by pauseDrawing; it is separate from the focus flag, so onResume does not
     * undo it.
     */
    private boolean mPauseDrawingState = false;

    private class DrawFrameRunnable implements Runnable {
        @Override
        public void run() {
            mSurfaceRenderer.drawFrame();
            // This recheck reposts the runnable, so each frame schedules the next one.
            checkDrawingThreadState();
        }
    }

    /**
     * Read only by setTimings, which onCreateView calls; values set after that take effect only
     * through another setTimings call.
     */
    public float inTime;
    public float inTimePause;
    public float outTime;
    public float outtimePause;
    private DrawFrameRunnable mDrawFrameRunnable;

    // state variables
    private SurfaceView mSurfaceView;
    private View mRootLayout;

    public BreathGuideFragment() {
        // nothing to do here
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mDrawFrameRunnable = new DrawFrameRunnable();
        // Fields survive activity recreation, and onCreate is not run again, so the handler and
        // runnable are kept while onCreateView builds a new renderer.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.log("Lifecycle > BreathGuideFragment.onCreateView");
        // The surface flag stays false until surfaceChanged, so on first creation the check below
        // usually posts nothing.
        mActivityHasFocus = true;
        // create root fragment view
        View mainView = inflater.inflate(R.layout.breath_guide, container, false);

        mRootLayout = mainView.findViewById(R.id.breath_guide_root_layout);
        // retrieve surface view
        mSurfaceView = mainView.findViewById(R.id.surface_view);
        // check if exercise is complete
        if (mExerciseIsComplete) {
            // A completed exercise skips the renderer and surface callback, so nothing is drawn.
            onComplete(false);
            return mainView;
        }

        // Drawn above the window with a transparent pixel format, so only the animation covers the
        // content beneath.
        mSurfaceView.setZOrderOnTop(true);
        mSurfaceRenderer = new SurfaceRenderer(this.getContext(), DEFAULT_BREATH_TIME_SECONDS, 0);

        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.addCallback(this);

        setTimings(true);

        checkDrawingThreadState();


        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.log("Lifecycle > BreathGuideFragment.onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogManager.log("Lifecycle > BreathGuideFragment.onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.log("Lifecycle > BreathGuideFragment.onResume");
        mActivityHasFocus = true;
        checkDrawingThreadState();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogManager.log("Lifecycle > BreathGuideFragment.onStop");
    }

    public void pauseDrawing(){
        mActivityHasFocus = false;
        mPauseDrawingState = true;
        // Holds a timestamp here, and resumeDrawing turns it into a duration: a pause at 10,000 ms
        // and a resume at 13,500 ms leave 3,500.
        mSurfaceRenderer.milisecondsPaused = System.currentTimeMillis(); //record the time the drawing was paused, to measure the paused time on resume
        mHandler.removeCallbacks(mDrawFrameRunnable);
    }

    /**
     * Expects a prior pauseDrawing, since it subtracts the timestamp stored there.
     */
    public void resumeDrawing(){
        mActivityHasFocus = true;
        mPauseDrawingState = false;
        try{
            // Clears any pending frame so the check below leaves at most one posted.
            mHandler.removeCallbacks(mDrawFrameRunnable);
        }catch(Exception e){e.printStackTrace();}
        mSurfaceRenderer.milisecondsPaused = System.currentTimeMillis() - mSurfaceRenderer.milisecondsPaused; //store the time spent paused
        checkDrawingThreadState();
    }

    public void fadeOut(){
        mSurfaceRenderer.fadeOut();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogManager.log("Lifecycle > BreathGuideFragment.onPause");
        mActivityHasFocus = false;
        // Losing focus clears pending frames; onResume restores the flag and restarts the chain.
        checkDrawingThreadState();

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The renderer gets the holder and size before drawing is allowed to start.
        mSurfaceRenderer.setSurface(surfaceHolder, width, height);
        mSurfaceIsAvailable = true;
        checkDrawingThreadState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mSurfaceIsAvailable = false;
        checkDrawingThreadState();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {}


    // drawing depends on whether the surface is available and the fragment is not in the background
    private boolean mActivityHasFocus;
    private boolean mSurfaceIsAvailable;

    public void setTimings(boolean isResume){
        // Does nothing before onCreateView creates a renderer, or when the completed-exercise path
        // skipped creating one.
        if(mSurfaceRenderer == null) return;
        mSurfaceRenderer.setTimes(inTime, inTimePause, outTime, outtimePause, isResume);
    }

    private void checkDrawingThreadState() {
        if (!mActivityHasFocus || !mSurfaceIsAvailable) {
            // fragment is in background or surface has disappeared, clear all pending events
            mHandler.removeCallbacks(mDrawFrameRunnable);
        } else {
            // activity is in foreground and surface is available
            if (!mPauseDrawingState) {
                // Removing before posting keeps exactly one frame pending even when several
                // callbacks trigger a check.
                mHandler.removeCallbacks(mDrawFrameRunnable);
                mHandler.post(mDrawFrameRunnable);
            }
        }
    }

    void onComplete(boolean restoredOnCreate) {
        // hide the surface
        mSurfaceView.setVisibility(View.INVISIBLE);

        if (!mExerciseIsComplete) {
            // Once set, a later onCreateView of the retained instance takes the early completed
            // path.
            mExerciseIsComplete = true;
        }
        // allow the screen to turn off again
        mRootLayout.setKeepScreenOn(false);
    }
}
