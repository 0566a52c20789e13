/*
 * A base fragment that plays an audio guide through an AudioPlayerView and keeps overlay text and
 * subclass hooks in step with the playback position. A subclass sets mContentView and calls
 * initialize, which wires the player's listener and starts playback. Play, pause and resume then
 * call checkDrawingThreadState, which posts DrawFrameRunnable on the main handler only while the
 * fragment has focus and audio is playing. Each frame reads the position, updates the TextFader,
 * calls onProgress and reposts itself, or calls onComplete near the end. When mGuideDisabled is
 * set, the lifecycle and drawing methods return before touching the guide.
 */
package uk.co.norbenex;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norbenex.app.AProgressionActionBarFragment;

public class SyncedAudioTextFragment extends AProgressionActionBarFragment {
    private static final String BUNDLE_KEY_START_ELAPSED_REALTIME_MILLIS = "startElapsedRealtimeMillis";
    private static final String BUNDLE_KEY_EXERCISE_IS_COMPLETE = "exerciseIsComplete";

    /**
     * An alternative way to test rebalance with a shorter run time.
     */
    private static final boolean USE_SHORT_TIME_FOR_TESTING = false;

    private DrawFrameRunnable mDrawFrameRunnable;
    private Handler mHandler;
    private boolean mActivityHasFocus;

    private MediaPlayer mMediaPlayer;
    private long mDurationMillis;
    /**
     * Set to the audio duration in milliseconds in onResume; each frame measures the remaining
     * time against it.
     */
    private long mFinishElapsedRealtimeMillis;
    protected View mContentView;
    private AudioPlayerView mAudioPlayerView;
    protected TextFader mTextFade;

    /**
     * Must be set before super.onCreate runs here, since onCreate skips creating the handler and
     * runnable when it is true.
     */
    protected boolean mGuideDisabled = false;
    protected boolean mExerciseIsComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mGuideDisabled) return;
        mHandler = new Handler();
        mDrawFrameRunnable = new DrawFrameRunnable();

        // Retaining the instance keeps the handler, player reference and completion flag across
        // configuration changes.
        setRetainInstance(true);
    }

    protected void onComplete() {
    }

    protected void onProgress(long currentMillis, long millisToGo) {
    }

    /**
     * Expects mContentView to contain overlay_text_view and audio_controls views. Playback starts
     * at once, and an audio error moves the flow forward.
     */
    protected void initialize(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mGuideDisabled) return;
        mTextFade = (TextFader) mContentView.findViewById(R.id.overlay_text_view);
        mAudioPlayerView = (AudioPlayerView) mContentView.findViewById(R.id.audio_controls);
        mAudioPlayerView.setMediaListener(new AudioPlayerView.MediaPlayerListener() {
            @Override
            public void onMediaPlay() {
                checkDrawingThreadState();
            }

            @Override
            public void onMediaPlaying() {

            }

            @Override
            public void onMediaPause() {
                checkDrawingThreadState();
            }

            @Override
            public void onMediaError() {
                onForward();
            }

            @Override
            public void onMediaCompletion() {

            }
        });

        //Initialize media player
        mMediaPlayer = mAudioPlayerView.getMediaPlayer();
        mAudioPlayerView.startPlayer();
        if (savedInstanceState != null) {
            mExerciseIsComplete = savedInstanceState.getBoolean(BUNDLE_KEY_EXERCISE_IS_COMPLETE);
        } else {
            mExerciseIsComplete = false;
        }

        // Restore the completed state after a reload
        if( mExerciseIsComplete ) {
            onComplete();
        }
    }

    /**
     * Pauses the audio and clears focus so the pending frame is removed, then calls onPause
     * directly.
     */
    public void stopGuide() {
        if (mGuideDisabled) return;
        if (mAudioPlayerView != null) mAudioPlayerView.onPausePlayer();
        mActivityHasFocus = false;
        checkDrawingThreadState();
        onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGuideDisabled) return;
        mActivityHasFocus = true;
        // mMediaPlayer is null until initialize has run, or when the player view has no audio
        // resource.
        if (mMediaPlayer == null) {
            return;
        }
        // The duration is in milliseconds; the frame loop's end point is refreshed on every
        // resume.
        mDurationMillis = mMediaPlayer.getDuration();
        mFinishElapsedRealtimeMillis = mDurationMillis;

        // Restore the completed state after a reload
        if( mExerciseIsComplete ) {
            onComplete();
        }else {
            checkDrawingThreadState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGuideDisabled) return;
        outState.putBoolean(BUNDLE_KEY_EXERCISE_IS_COMPLETE, mExerciseIsComplete);

        //Stop redraw
        mActivityHasFocus = false;
        checkDrawingThreadState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        if (mGuideDisabled) return;
        if (mAudioPlayerView != null) mAudioPlayerView.onPausePlayer();
        mActivityHasFocus = false;
        checkDrawingThreadState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!mGuideDisabled) {
            mAudioPlayerView.onPausePlayer();
            mActivityHasFocus = false;
            checkDrawingThreadState();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posting with no delay, with each frame calling back here, repeats the loop on every pass of
     * the main looper. When any condition fails the pending frame is removed, which stops the
     * loop; passing false always stops it.
     */
    protected void checkDrawingThreadState(boolean forceRun) {
        if (mGuideDisabled) return;
        if (mActivityHasFocus && mMediaPlayer.isPlaying() && forceRun) {
            mHandler.post(mDrawFrameRunnable);
        } else {
            mHandler.removeCallbacks(mDrawFrameRunnable);
        }
    }

    /**
     * Check to see if drawing thread should be running, kick off the runnable if it should be, or terminate it if needs to.
     * This should be called if any variables determining whether the drawing thread is running changed:
     * mActivityHasFocus, mExerciseIsComplete
     */
    protected void checkDrawingThreadState() {
        if (mGuideDisabled) return;
        checkDrawingThreadState(true);
    }

    private class DrawFrameRunnable implements Runnable {
        @Override
        public void run() {
            if (mGuideDisabled) return;
            // Calculate frame timing
            long currentMillis = mMediaPlayer.getCurrentPosition();
            // For example, a duration of 60000 ms at position 59950 ms gives 50, within the 100 ms
            // margin, so onComplete runs and no frame is reposted.
            long millisToGo = mFinishElapsedRealtimeMillis - currentMillis;

            // If we've ran out of time, switch to the complete state, otherwise schedule ourselves for another frame
            if (millisToGo <= 100) {
                onComplete();
                return;
            } else {
                // The position is passed in seconds, e.g. 12345 ms becomes 12.345.
                if (mTextFade != null) mTextFade.setTextForMoment(((float) currentMillis) / 1000f);
                onProgress(currentMillis, millisToGo);
            }
            checkDrawingThreadState();
        }
    }

    @Override
    public String getBackStackTag() {
        return null;
    }
}
