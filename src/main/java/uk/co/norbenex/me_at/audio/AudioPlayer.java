/*
 * Connects each JS audio-player object to its own ExoPlayer, so that script code can drive
 * playback and receive state events. The constructor installs a proxy that forwards JS calls into
 * this class. It then runs the JS configure method, reads the url and metadata properties, and
 * builds and prepares the player. A Player.Listener maps ExoPlayer callbacks onto four dispatched
 * states, and each on* method drops a repeat of the last emitted state before calling into JS.
 * When background controls are enabled, the first playback starts a foreground AudioPlayerService
 * and a stop releases it. Players that have a url are kept in a static map keyed by their UUID,
 * and that key is also sent to the service in the start intent.
 */
package uk.co.norbenex.me_at.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.app.AppExecutors;
import uk.co.norbenex.me_at.app.ResourcesKt;
import uk.co.norbenex.me_at.ext.NumberUtils;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.managers.LogManager;

public class AudioPlayer {
    /**
     * Keyed by mUUID and filled in initializeExoPlayer, but only for instances whose url is
     * non-null, because a null url returns before the put.
     */
    private static Map<String, AudioPlayer> sAudioPlayers = new HashMap<String, AudioPlayer>();

    private final String TAG = "AudioPlayer > ";
    /**
     * This one step is used for ExoPlayer's own seek increments (30.0f * 1000 = 30000 ms) and for
     * skipForward and skipBackward.
     */
    private final Float SEEKING_INTERVAL_SECONDS = 30.0f;

    private String mUrl;
    private String mTitle;
    private String mAlbumTitle;
    private String mAlbumArt;
    private Context mContext;
    private JSCoreBridge mJSCoreBridge;
    private final JSObject mJSAudioPlayer;
    private final AudioPlayerProxy mAudioPlayerProxy;
    private ExoPlayer mExoPlayer;
    /**
     * Guards against starting the service twice. It is set before the service starts and cleared
     * in releaseResources, but only when background controls are on.
     */
    private boolean mForegroundServiceStarted = false;
    private boolean mUseBackgroundControls = false;
    /**
     * Random per instance; it is the key in sAudioPlayers and the "playerUUID" extra given to
     * AudioPlayerService.
     */
    private final String mUUID = UUID.randomUUID().toString();

    public ExoPlayer getExoPlayer() {
        return this.mExoPlayer;
    }

    public static AudioPlayer getAudioPlayerOfUUID(String uuid) {
        return sAudioPlayers.get(uuid);
    }

    /**
     * Scans every registered player and returns true as soon as one reports isPlaying.
     */
    public static boolean isThereRunningAudioPlayer() {
        if (sAudioPlayers == null) return false;

        for (String uuid: sAudioPlayers.keySet()) {
            AudioPlayer audioPlayer = sAudioPlayers.get(uuid);

            if (audioPlayer != null && audioPlayer.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    enum PLAYER_DISPATCHED_STATE { PLAYING, PAUSED, STOPPED, FINISHED }
    /**
     * Last state emitted to JS. It starts as null, so the first event of any kind is always
     * dispatched.
     */
    private PLAYER_DISPATCHED_STATE mLastDispatchedState = null;

    /**
     * The proxy is installed before the JS configure method runs, and readProperties runs after
     * it, so any values configure sets on the JS object are the ones read here.
     */
    public AudioPlayer(Context ctx, JSObject jsAudioPlayer) {
        mContext = ctx;
        mJSAudioPlayer = jsAudioPlayer;
        mJSCoreBridge = JSCoreBridge.getInstance();

        mAudioPlayerProxy = new AudioPlayerProxy(jsAudioPlayer.getContext());
        JSCoreBridge.getInstance().proxyMethods(mAudioPlayerProxy, AudioPlayerJsExport.class);
        JSCoreBridge.getInstance().setProxy(jsAudioPlayer, mAudioPlayerProxy);
        mJSCoreBridge.invoke(jsAudioPlayer, "configure");

        readProperties();
        initializeExoPlayer(ctx);
    }

    private void readProperties() {
        mUrl = mJSCoreBridge.getStringOrNull(mJSAudioPlayer, "url");
        // The field's initial false is the default when the JS property is absent.
        mUseBackgroundControls =  mJSCoreBridge.getBoolean(mJSAudioPlayer, "useBackgroundControls", mUseBackgroundControls);

        // Falls back to the app name string when the JS object has no title.
        mTitle =  mJSCoreBridge.getStringOrNull(mJSAudioPlayer, "title", ResourcesKt.getString(R.string.app_name));
        mAlbumTitle =  mJSCoreBridge.getStringOrNull(mJSAudioPlayer, "albumTitle");
        mAlbumArt =  mJSCoreBridge.getStringOrNull(mJSAudioPlayer, "albumArt");
    }

    public String getMediaItemTitle() {
        return mTitle;
    }

    public String getMediaItemDescription() {
        return mAlbumTitle;
    }

    /**
     * Static so it can be used without an instance. A non-empty albumArt goes through
     * BitmapManager. Otherwise the launcher mipmap is drawn through a Canvas into an ARGB_8888
     * bitmap of its intrinsic size, which also works for drawables that are not plain bitmaps. If
     * that throws, ic_launcher_fallback is decoded instead.
     */
    public static Bitmap getMediaItemBitmapFromAlbumArt(String albumArt) {
        if (albumArt != null && !albumArt.isEmpty()) {
            return BitmapManager.INSTANCE.getBitmap(App.instance.getApplicationContext(), albumArt).getFirst();
        }

        // Otherwise return application resource dynamically and adaptively
        try {
            Drawable drawable = ContextCompat.getDrawable(App.instance, R.mipmap.ic_launcher);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            // the ideal case fails for some reason, so we'll fall back to this
        }

        return BitmapFactory.decodeResource(App.instance.getResources(), R.drawable.ic_launcher_fallback);
    }

    public Bitmap getMediaItemBitmap() {
        return getMediaItemBitmapFromAlbumArt(mAlbumArt);
    }

    private void initializeExoPlayer(Context ctx) {
        // With no url, no player is built and the instance is never registered in sAudioPlayers.
        if (mUrl == null) {
            LogManager.logError("Url is null when playing audio track!");
            return;
        }

        LogManager.log(TAG + "initializeExoPlayer is called for url:" + mUrl);

        // Build the media item
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mUrl));

        // Create the player.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(ctx);
        builder.setSeekForwardIncrementMs((long)(SEEKING_INTERVAL_SECONDS * 1000));
        builder.setSeekBackIncrementMs((long)(SEEKING_INTERVAL_SECONDS * 1000));
        mExoPlayer = builder.build();

        // Set the media item to be played.
        mExoPlayer.setMediaItem(mediaItem);

        // Prepare the player.
        mExoPlayer.prepare();

        // Forward player state changes to JS
        initializePlayerListener();

        // Registration happens only after the player is prepared and its listener attached.
        sAudioPlayers.put(mUUID, this);

        // Stops every running player service, so that this player can start its own on first
        // playback.
        if (mUseBackgroundControls) {
            AudioPlayerService.stopAllAudioPlayerServices();
        }
    }

    /**
     * Runs at most once until the service is stopped. The flag is set before the start, so a
     * repeated play() does not start a second service.
     */
    private void startForegroundServiceIfNotStarted(Context ctx) {
        if (!mUseBackgroundControls) return;
        if (mForegroundServiceStarted) return;

        mForegroundServiceStarted = true;

        Intent serviceIntent = new Intent(ctx, AudioPlayerService.class);
        serviceIntent.putExtra("playerUUID", mUUID);

        Util.startForegroundService(ctx, serviceIntent);
    }

    private void initializePlayerListener() {
        mExoPlayer.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                LogManager.log(TAG + "onTimelineChanged called, , reason = " + reason);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                LogManager.log(TAG + "onPlaybackStateChanged called, playbackState = " + playbackState);
                // Reaching the end sends didFinishPlaying and then "stop" to JS, and the stop path
                // releases the service.
                if (playbackState == Player.STATE_ENDED) {
                    onFinishPlaying();
                    onStopped();
                }
                else if (playbackState == Player.STATE_IDLE) {
                    // An idle player counts as stopped only if it is neither playing nor waiting
                    // to play.
                    if (!mExoPlayer.isPlaying() && !mExoPlayer.getPlayWhenReady()) {
                        onStopped();
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                LogManager.log(TAG + "onIsPlayingChanged called, isPlaying = " + isPlaying);
                if (isPlaying) {
                    startForegroundServiceIfNotStarted(mContext);
                    onIsPlaying();
                } else if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE) {
                    onStopped();
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                LogManager.log(TAG + "onPlayWhenReadyChanged called, playWhenReady = " + playWhenReady + ", reason = " + reason);
                // Losing playWhenReady while idle is left to the stop handling, so no pause is
                // emitted for it.
                if (!playWhenReady) {
                    if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE) {
                        return;
                    }

                    onPaused();
                }
            }
        });
    }

    /**
     * The service starts on the calling thread, while the player is touched only on the main
     * thread. An idle player, for example after stop, is prepared again, and an ended one seeks to
     * its default position so playback restarts. The call returns early if the player is already
     * playing or waiting to play.
     */
    public void play() {
        startForegroundServiceIfNotStarted(mContext);

        LogManager.log(TAG + "play() is called..........");
        LogManager.log(TAG + "play is called, mExoPlayer.isPlaying() = " + mExoPlayer.isPlaying() + ", getPlaybackState = " + mExoPlayer.getPlaybackState() + ", mExoPlayer.getPlayWhenReady() = " + mExoPlayer.getPlayWhenReady());

        // Start playback when ready.
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE) {
                mExoPlayer.prepare();
            } else if (mExoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mExoPlayer.seekToDefaultPosition();
            }
            // Prevent multiple play calls
            if (mExoPlayer.isPlaying() || mExoPlayer.getPlayWhenReady()) return;
            LogManager.log(TAG + "Internal play is called");
            mExoPlayer.play();
        });
    }

    public void pause() {
        LogManager.log(TAG + "pause() is called..........");
        // Pause the player when it's playing.
        AppExecutors.INSTANCE.executeOnMainThread(() -> mExoPlayer.pause());
    }

    public void stop() {
        LogManager.log(TAG + "stop() is called..........");
        // Stop the player when it's playing.
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            // Puts ExoPlayer in STATE_IDLE, and the listener then reports this through onStopped.
            mExoPlayer.stop();
        });
    }

    /**
     * Only the service is stopped here. The ExoPlayer stays alive and play can prepare it again.
     */
    private void releaseResources()  {
        try {
            LogManager.log(TAG + "releaseResources called!");

            if (mUseBackgroundControls) {
                AudioPlayerService.stopAudioPlayerService(mUUID);
                mForegroundServiceStarted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void skipForward() {
        // At 100 s this seeks to 130 s. setCurrentTimeInSeconds bounds the target by the duration.
        AppExecutors.INSTANCE.executeOnMainThread(() -> setCurrentTimeInSeconds(getCurrentTimeInSeconds() + SEEKING_INTERVAL_SECONDS));
    }

    public void skipBackward() {
        // At 10 s the target is -20 s, and setCurrentTimeInSeconds bounds it below at 0.
        AppExecutors.INSTANCE.executeOnMainThread(() -> setCurrentTimeInSeconds(getCurrentTimeInSeconds() - SEEKING_INTERVAL_SECONDS));
    }

    public void updateMediaInfo() {
        // Without background controls there is no service notification to refresh.
        if (!mUseBackgroundControls) return;

        AppExecutors.INSTANCE.executeOnMainThread(() -> AudioPlayerService.updateNotificationOfPlayer(mUUID));
    }

    public void setVolume(Double volume) {
        // The value is bounded by 0.0 and 1.0 through NumberUtils before being narrowed to the
        // float that ExoPlayer takes.
        Double clampedVolume = ensureValueBetweenMinAndMax(volume, 0.0, 1.0);
        mExoPlayer.setVolume(clampedVolume.floatValue());
    }

    private Double ensureValueBetweenMinAndMax(Double value, Double min, Double max) {
        return NumberUtils.INSTANCE.ensureValueBetweenMinAndMax(value, min, max);
    }

    /**
     * For example, a target of 0.5 over 2.0 s gives a 2000 ms fade from the current volume, with
     * both ends bounded by 0.0 and 1.0.
     */
    public void setVolumeOver(Double volume, Double durationSeconds) {
        Double minimumVolume = 0.0;
        Double maximumVolume = 1.0;
        Double volumeStart = (double)mExoPlayer.getVolume();
        volumeStart = ensureValueBetweenMinAndMax(volumeStart, minimumVolume, maximumVolume);
        Double volumeEnd = ensureValueBetweenMinAndMax(volume, minimumVolume, maximumVolume);
        long durationMilliseconds = (long)(durationSeconds * 1000);
        animateVolume(volumeStart, volumeEnd, durationMilliseconds);
    }

    /**
     * The start and end listeners pin the exact endpoints, and cancel also jumps to the end
     * volume, so an interrupted fade still lands on the target. Each animated float in between
     * goes through setVolume, which bounds it again.
     */
    private void animateVolume(Double volumeStart, Double volumeEnd, long durationMilliseconds) {
        ValueAnimator va = new ValueAnimator();

        va.setFloatValues(volumeStart.floatValue(), volumeEnd.floatValue());
        va.setDuration(durationMilliseconds);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVolume(volumeStart);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setVolume(volumeEnd);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setVolume(volumeEnd);
            }
        });

        va.addUpdateListener(valueAnimator -> setVolume(((Float) valueAnimator.getAnimatedValue()).doubleValue()));
        va.start();
    }

    /**
     * JS-facing object installed as the proxy in the constructor. Each method delegates to the
     * enclosing AudioPlayer, and the query methods map progress, duration, remainingTime and
     * currentTime onto the seconds-based getters.
     */
    class AudioPlayerProxy extends JSObject implements AudioPlayerJsExport {
        public AudioPlayerProxy(final JSContext context) throws JSException {
            super(context);
        }

        @Override
        public void play() {
            AudioPlayer.this.play();
        }

        @Override
        public void pause() {
            AudioPlayer.this.pause();
        }

        @Override
        public void stop() {
            AudioPlayer.this.stop();
        }

        @Override
        public void skipForward() {
            AudioPlayer.this.skipForward();
        }

        @Override
        public void skipBackward() {
            AudioPlayer.this.skipBackward();
        }

        @Override
        public void updateMediaInfo() {
            AudioPlayer.this.updateMediaInfo();
        }

        @Override
        public void setVolume(Double volume) {
            AudioPlayer.this.setVolume(volume);
        }

        @Override
        public void setVolumeOver(Double volume, Double durationSeconds) {
            AudioPlayer.this.setVolumeOver(volume, durationSeconds);
        }

        @Override
        public Double progress() {
            return AudioPlayer.this.getProgress();
        }

        @Override
        public Double duration() {
            return AudioPlayer.this.getDurationInSeconds();
        }

        @Override
        public Double remainingTime() {
            return AudioPlayer.this.getRemainingTimeInSeconds();
        }

        @Override
        public Double currentTime() {
            return AudioPlayer.this.getCurrentTimeInSeconds();
        }

        @Override
        public void setCurrentTime(Double seconds) {
            AudioPlayer.this.setCurrentTimeInSeconds(seconds);
        }

        @Override
        public Boolean isPlaying() {
            return AudioPlayer.this.isPlaying();
        }
    }

    /**
     * Returns a fraction of the track: 45 s into 180 s gives 0.25. While the duration is unknown,
     * getDurationInSeconds returns 0.0, so this returns 0.0 instead of dividing by zero.
     */
    public Double getProgress() {
        Double currentTimeInSeconds = getCurrentTimeInSeconds();
        Double durationInSeconds = getDurationInSeconds();

        // Safely return 0.0 if data is invalid
        if((currentTimeInSeconds == null || currentTimeInSeconds.isNaN()) || (durationInSeconds == null || durationInSeconds.isNaN()) || durationInSeconds == 0.0) {
            return 0.0;
        }

        return currentTimeInSeconds / durationInSeconds;
    }

    public Double getDurationInSeconds() {
        long duration = mExoPlayer.getDuration();
        // Before the duration is known ExoPlayer reports C.TIME_UNSET, which maps to 0.0. A
        // duration of 183500 ms gives 183.5.
        return duration == C.TIME_UNSET ? 0.0 : duration / 1000.0;
    }

    public Double getRemainingTimeInSeconds() {
        // Because an unknown duration counts as 0.0, this turns negative once playback advances
        // before the duration is known.
        return getDurationInSeconds() - getCurrentTimeInSeconds();
    }

    public Double getCurrentTimeInSeconds() {
        return mExoPlayer.getCurrentPosition() / 1000.0;
    }

    public void setCurrentTimeInSeconds(Double seconds) {
        Double durationSeconds = getDurationInSeconds();
        // The upper bound is the duration, which is 0.0 while the duration is unknown. The cast
        // truncates, so 12.3456 s seeks to 12345 ms.
        Double clampedSeconds = ensureValueBetweenMinAndMax(seconds, 0.0, durationSeconds);
        long milliseconds = (long)(clampedSeconds * 1000);
        mExoPlayer.seekTo(milliseconds);
    }

    public Boolean isPlaying() {
        return mExoPlayer.isPlaying();
    }

    /**
     * Each of the four on* methods follows the same pattern: record the state and call into JS,
     * unless it matches the last dispatched state.
     */
    protected void onFinishPlaying() {
        LogManager.log(TAG + "onFinishPlaying local method called!");
        if (mLastDispatchedState != null && mLastDispatchedState == PLAYER_DISPATCHED_STATE.FINISHED) {
            LogManager.log(TAG + "onFinishPlaying prevented from dispatching because it's the latest already dispatched event");
            return;
        }

        LogManager.log(TAG + "✨ Dispatching didFinishPlaying to JS, uuid = " + mUUID);
        mLastDispatchedState = PLAYER_DISPATCHED_STATE.FINISHED;
        mJSCoreBridge.invoke(mJSAudioPlayer, "didFinishPlaying");
    }

    protected void onIsPlaying() {
        LogManager.log(TAG + "onIsPlaying local method called!");
        if (mLastDispatchedState != null && mLastDispatchedState == PLAYER_DISPATCHED_STATE.PLAYING) {
            LogManager.log(TAG + "onIsPlaying prevented from dispatching because it's the latest already dispatched event");
            return;
        }

        LogManager.log(TAG + "✨ Dispatching play to JS, uuid = " + mUUID);
        mLastDispatchedState = PLAYER_DISPATCHED_STATE.PLAYING;
        // The JS emit method receives the event name as its argument.
        mJSCoreBridge.invoke(mJSAudioPlayer, "emit", "play");
    }

    protected void onPaused() {
        LogManager.log(TAG + "onPaused local method called!");
        if (mLastDispatchedState != null && mLastDispatchedState == PLAYER_DISPATCHED_STATE.PAUSED) {
            LogManager.log(TAG + "onPaused prevented from dispatching because it's the latest already dispatched event");
            return;
        }

        LogManager.log(TAG + "✨ Dispatching pause to JS, uuid = " + mUUID);
        mLastDispatchedState = PLAYER_DISPATCHED_STATE.PAUSED;
        mJSCoreBridge.invoke(mJSAudioPlayer, "emit", "pause");
    }

    /**
     * After "stop" is emitted the service is released and the started flag is cleared, so a later
     * play starts the service again.
     */
    protected void onStopped() {
        LogManager.log(TAG + "onStopped local method called!");

        if (mLastDispatchedState != null && mLastDispatchedState == PLAYER_DISPATCHED_STATE.STOPPED) {
            LogManager.log(TAG + "onStopped prevented from dispatching because it's the latest already dispatched event");
            return;
        }

        LogManager.log(TAG + "✨ Dispatching stop to JS, uuid = " + mUUID);
        mLastDispatchedState = PLAYER_DISPATCHED_STATE.STOPPED;
        mJSCoreBridge.invoke(mJSAudioPlayer, "emit", "stop");

        releaseResources();
    }
}
