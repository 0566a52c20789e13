/*
 * A compound view that inflates a row of play/pause, rewind and fast-forward buttons and drives
 * one MediaPlayer built from an audio resource named in XML attributes. Touches on the buttons
 * start or pause playback, or, while rewind or fast-forward is held, repeatedly seek on a
 * main-thread handler. While playing, a background MediaObserver thread reports to the registered
 * MediaPlayerListener every 200 ms and a partial wake lock is held. Pause, completion, error and
 * destroy stop the observer and release the lock. Hosts set a listener and call startPlayer,
 * onPausePlayer and destroy.
 */
package uk.co.norbenex;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayerView extends LinearLayout
        implements View.OnTouchListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public static final String TAG = "AudioControls";

    /**
     * Bound to the main looper, so the repeating trick-play seeks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The seek loop scheduled while rewind or fast-forward is held; cleared on release so the next
     * press starts a fresh loop.
     */
    private Runnable trickPlayRunnable = null;

    /**
     * onMediaPlaying is called from the observer's background thread every 200 ms during playback,
     * so implementations must not touch views directly from it.
     */
    public interface MediaPlayerListener {
        void onMediaPlay();
        void onMediaPlaying();
        void onMediaPause();
        void onMediaCompletion();
        void onMediaError();
    }

    private ImageButton mPlayPauseImageButton;
    private ImageButton mRewindImageButton;
    private ImageButton mFastForwardImageButton;
    private Context mContext;

    private MediaPlayer mMediaPlayer;
    /**
     * -1 means no audio resource was given; initialise then leaves mMediaPlayer null.
     */
    private int mAudioResourceId = -1;
    /**
     * Set by onCompletion and cleared on each play/pause press; while it is set, releasing a
     * trick-play button leaves the play icon instead of switching to pause.
     */
    private boolean mMediaPlayerIsComplete;
    /**
     * When true the three buttons are hidden, but they still receive touch listeners.
     */
    private boolean mWithoutControls = false;

    private MediaPlayerListener mMediaPlayerListener = null;
    private MediaObserver observer = null;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Without attributes no resource id is set, so this view has no player and a play press only
     * logs an error.
     */
    public AudioPlayerView(Context context) {
        super(context);
        initialise(context);
    }

    /**
     * Both attributes must be read before initialise, which uses mAudioResourceId to create the
     * player and mWithoutControls to hide the buttons; the TypedArray is recycled once both values
     * are copied.
     */
    public AudioPlayerView(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray a =
                context.obtainStyledAttributes(attrs,
                        R.styleable.AudioPlayerView);
        int mediaId = a.getResourceId(R.styleable.AudioPlayerView_audioResource, -1);
        mWithoutControls = a.getBoolean(R.styleable.AudioPlayerView_withoutControls, false);
        mAudioResourceId = mediaId;
        a.recycle();
        initialise(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(attrs,
                        R.styleable.AudioPlayerView);
        int mediaId = a.getResourceId(R.styleable.AudioPlayerView_audioResource, -1);
        mWithoutControls = a.getBoolean(R.styleable.AudioPlayerView_withoutControls, false);
        mAudioResourceId = mediaId;
        a.recycle();
        initialise(context);
    }

    /**
     * Inflating with a null parent and adding the root afterwards means the inflated root's XML
     * layout parameters are not used; this LinearLayout gives it default ones.
     */
    private void initialise(Context context) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.audio_controls, null);
        addView(rootView);

        // Initialise mediaplayer
        if(mAudioResourceId != -1) mMediaPlayer = MediaPlayer.create(context, mAudioResourceId);
        // MediaPlayer.create returns an already prepared player, or null if the resource cannot be
        // prepared, so listeners are attached only to a real player.
        if(mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        }

        // UIViews
        this.mPlayPauseImageButton = (ImageButton) rootView.findViewById(R.id.play_pause_button_image_button);
        this.mRewindImageButton = (ImageButton) rootView.findViewById(R.id.rewind_image_button);
        this.mFastForwardImageButton = (ImageButton) rootView.findViewById(R.id.fast_forward_image_button);
        if(mWithoutControls) {
            mPlayPauseImageButton.setVisibility(GONE);
            mRewindImageButton.setVisibility(GONE);
            mFastForwardImageButton.setVisibility(GONE);
        }

        //Initialise screen
        initialiseScreen();

        //Set audio button
        if(mMediaPlayer != null) {
            // A freshly created player is not yet playing, so this normally picks the play icon.
            int resId = R.drawable.play;
            if (mMediaPlayer.isPlaying()) {
                resId = R.drawable.pause;
            }
            this.mPlayPauseImageButton.setImageResource(resId);
        }
        // Listeners are attached even when the buttons are hidden or there is no player; onTouch
        // handles the missing player.
        this.mPlayPauseImageButton.setOnTouchListener(this);
        this.mFastForwardImageButton.setOnTouchListener(this);
        this.mRewindImageButton.setOnTouchListener(this);
    }

    /**
     * Holds a partial wake lock while playing and starts a new observer thread on each call,
     * stopping the one before.
     * onMediaPlay is sent even if starting threw.
     */
    public void startPlayer() {
        try {
            // Create wake lock
            // Prevent the device from going to sleep whilst setting the media
            // player up and playing it
            ensureWakeLockHeld();
            // Stopping the old observer first keeps a single thread reporting onMediaPlaying; each
            // observer has its own stop flag, so this does not affect the new one.
            if (observer != null) observer.stop();
            observer = new MediaObserver();
            //Start playing
            mMediaPlayer.start();
            // The observer starts after start(), so its first report follows the start of
            // playback.
            new Thread(observer).start(); //Start observer
            this.mPlayPauseImageButton.setImageResource(R.drawable.pause);
        } catch (Exception e) {
            Log.e(TAG, "Unable to resume media player", e);
        }
        if(mMediaPlayerListener != null) mMediaPlayerListener.onMediaPlay();
    }


    /**
     * Acts only on ACTION_DOWN and ACTION_UP; alpha 1.0 on press and 0.5 on release give pressed
     * feedback. Returning true consumes the event so the matching ACTION_UP reaches this listener;
     * false is returned only when play is pressed with no player.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Play/pause
        if(event.getAction() == MotionEvent.ACTION_DOWN && v == this.mPlayPauseImageButton) {
            v.setAlpha(1.0f);
            if (this.mMediaPlayer == null) {
                Log.e(TAG, "No media player");
                return false;
            }
            // A new play/pause press leaves the completed state, so later trick-play releases show
            // the pause icon again.
            mMediaPlayerIsComplete = false;
            if (!this.mMediaPlayer.isPlaying()) {
                startPlayer();
            } else {
                if(mMediaPlayerListener != null) mMediaPlayerListener.onMediaPause();
                onPausePlayer();
            }
        } else if(event.getAction() == MotionEvent.ACTION_DOWN && v == this.mFastForwardImageButton) {
            v.setAlpha(1.0f);
            // The icon shows play while seeking; release switches it back to pause unless playback
            // has completed.
            this.mPlayPauseImageButton.setImageResource(R.drawable.play);
            trickPlayRunnable =  new Runnable () {
                @Override
                public void run() {
                    if (mMediaPlayer == null) {
                        Log.e(TAG, "No media player");
                        return;
                    }
                    // Every 100 ms the position jumps 500 ms ahead, about five times normal speed;
                    // for example 10000 ms becomes 10500 ms on the first tick. The runnable
                    // reposts itself until release removes it.
                    mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + 500);
                    handler.postDelayed(this, 100);
                }
            };
            handler.postDelayed(trickPlayRunnable, 100);
        } else if(event.getAction() == MotionEvent.ACTION_DOWN && v == this.mRewindImageButton) {
            v.setAlpha(1.0f);
            this.mPlayPauseImageButton.setImageResource(R.drawable.play);
            trickPlayRunnable =  new Runnable () {
                @Override
                public void run() {
                    if (mMediaPlayer == null) {
                        Log.e(TAG, "No media player");
                        return;
                    }
                    // The same loop run backwards: 500 ms back every 100 ms.
                    mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - 500);
                    handler.postDelayed(this, 100);
                }
            };
            handler.postDelayed(trickPlayRunnable, 100);
        } else if(event.getAction() == MotionEvent.ACTION_UP &&
                (v == this.mFastForwardImageButton ||v == this.mRewindImageButton)) {
            v.setAlpha(0.5f);

            if(!mMediaPlayerIsComplete) this.mPlayPauseImageButton.setImageResource(R.drawable.pause);
            if(trickPlayRunnable != null) {
                handler.removeCallbacks(trickPlayRunnable);
                trickPlayRunnable = null;
            }else {
                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(1.0f));
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP && v == this.mPlayPauseImageButton) {
            v.setAlpha(0.5f);
        }
        return true;
    }

    public void setMediaListener(MediaPlayerListener listener) {
        mMediaPlayerListener = listener;
    }

    /**
     * Listeners are cleared before release so no completion or error callback reaches this view
     * afterwards, and the field is nulled so later play presses and trick-play ticks log an error
     * instead of using a released player.
     */
    public void destroy() {
        if(mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (observer != null) observer.stop();
        ensureWakeLockReleased();
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mMediaPlayerIsComplete = true;
        observer.stop();
        ensureWakeLockReleased();
        initialiseScreen();
        if(mMediaPlayerListener != null) mMediaPlayerListener.onMediaCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; the observer and the wake lock are ended here instead.
        Log.e(TAG, "Media player returned error: what = " + what  +
        ", extra = " + extra);
        if (observer != null) observer.stop();
        ensureWakeLockReleased();
        if(mMediaPlayerListener != null) mMediaPlayerListener.onMediaError();
        return true;
    }

    /**
     * Expects a player to exist; stops progress reports, pauses, shows the play icon and lets the
     * device sleep again.
     */
    public void onPausePlayer() {
        if (observer != null) observer.stop();
        mMediaPlayer.pause();
        this.mPlayPauseImageButton.setImageResource(R.drawable.play);
        ensureWakeLockReleased();
    }

    /**
     * Releases once and drops the reference, so repeated calls after the first do nothing.
     */
    private void ensureWakeLockReleased() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Created lazily on first play and tagged with TAG; a partial lock keeps the CPU running while
     * the screen may turn off. acquire runs on every call, including when the lock already exists.
     */
    private void ensureWakeLockHeld() {
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager) mContext.getSystemService(
                    Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        mWakeLock.acquire();
    }

    private void initialiseScreen() {
        //Set play button to play
        mPlayPauseImageButton.setImageResource(R.drawable.play);
    }

    /**
     * Runs on its own thread, not the main looper, calling onMediaPlaying and then sleeping 200 ms
     * until stopped.
     */
    private class MediaObserver implements Runnable  {
        /**
         * Atomic so a stop set on the UI thread is seen by the observer thread; it is checked once
         * per cycle, so the thread ends up to 200 ms after stop.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                if(mMediaPlayerListener != null) {
                    mMediaPlayerListener.onMediaPlaying();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
