/*
 * Plays one video from a URL passed in the intent, full screen, with ExoPlayer capped at SD
 * quality. The lifecycle callbacks create and release the player, splitting on SDK 23 so only one
 * pair of callbacks owns it. releasePlayer saves position, item index and play state, and the next
 * initializePlayer restores them. When playback ends or the activity is destroyed, the JavaScript
 * host is notified.
 */
package uk.co.norbenex.me_at.activities

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.RoundedCorner
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.util.Util
import kotlin.LazyThreadSafetyMode
import uk.co.norbenex.me_at.databinding.LayoutVideoPlayerBinding
import uk.co.norbenex.me_at.ext.setBottomPaddingPx
import uk.co.norbenex.me_at.ext.setTopPaddingPx
import uk.co.norbenex.me_at.javascript.JSSurveyHost
import uk.co.norbenex.me_at.managers.CrashlyticsManager
import uk.co.norbenex.me_at.managers.LogManager
import uk.co.norbenex.me_at.utils.ScreenUtils

class VideoPlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MEDIA_SOURCE = "mediaSource"

        const val EXTRA_AUTO_PLAY = "autoPlay"

        const val RESOURCE_CODE = 2
    }

    private var url: String? = null
    private var autoPlay: Boolean = false

    /**
     * LazyThreadSafetyMode.NONE skips locking. The binding is first read in onCreate on the main
     * thread.
     */
    private val viewBinding by lazy(LazyThreadSafetyMode.NONE) {
        LayoutVideoPlayerBinding.inflate(layoutInflater)
    }

    private val playbackStateListener: Player.Listener = playbackStateListener()

    private var player: ExoPlayer? = null

    /**
     * These three fields are filled by releasePlayer and read by initializePlayer, so playback
     * resumes where it stopped after a pause or stop.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogManager.log("Activity lifecycle >  ➕ VideoPlayerActivity.onCreate")
        CrashlyticsManager.logMessage("Activity lifecycle >  ➕ VideoPlayerActivity.onCreate")

        // Keeps the screen awake during playback. The flag is cleared again in onDestroy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(viewBinding.root)

        // pad video top/bottom by the status bar height
        val statusBarHeight = ScreenUtils.getStatusBarHeight(this)
        // The same status bar height is used for both the top and bottom padding, so the video
        // stays vertically centred.
        viewBinding.videoView.setTopPaddingPx(statusBarHeight)
        viewBinding.videoView.setBottomPaddingPx(statusBarHeight)

        observeWindowInsetChanges()

        url = intent.getStringExtra(EXTRA_MEDIA_SOURCE)
        autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false)
        // autoPlay only sets the first value. After any release, the player's own playWhenReady
        // takes over.
        playWhenReady = autoPlay
    }

    @SuppressLint("ObsoleteSdkInt")
    public override fun onStart() {
        super.onStart()
        // On API 24 and up the player lives from onStart to onStop. On 23 and below it lives from
        // onResume to onPause.
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public override fun onResume() {
        super.onResume()
        // The null check also lets onResume on newer APIs create a player if onStart left none.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogManager.log("Activity lifecycle >  💀 VideoPlayerActivity.onDestroy")
        CrashlyticsManager.logMessage("Activity lifecycle >  💀 VideoPlayerActivity.onDestroy")
        // Safe to call after an earlier release, because releasePlayer does nothing when player is
        // already null.
        releasePlayer()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Sent on every destroy, including after VideoDidFinishPlaying, because onMediaItemEnded
        // also finishes the activity.
        JSSurveyHost.instance.sendJSNotification(
            null,
            "VideoDidDismiss"
        )
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The player is released before finish, so the later onDestroy release finds a null player
        // and does nothing.
        releasePlayer()
        finish()
    }

    @SuppressLint("InlinedApi")
    private fun initializePlayer() {
        // With no URL, no player is created and the screen stays empty. Every lifecycle call comes
        // back here and returns again.
        if (url == null) {
            return
        }

        @Suppress("NAME_SHADOWING")
        val url = url!!
        // case of no video URL is handled

        val trackSelector = DefaultTrackSelector(this).apply {
            // setMaxVideoSizeSd limits which video tracks the selector may choose, not how the
            // view scales them.
            setParameters(buildUponParameters().setMaxVideoSizeSd())
        }

        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .build()
            .also { exoPlayer ->
                viewBinding.videoView.player = exoPlayer

                val mediaItem = MediaItem.fromUri(url)
                exoPlayer.setMediaItem(mediaItem)

                exoPlayer.playWhenReady = playWhenReady
                // On the first start this seeks to item 0 at position 0. After a release it
                // returns to the saved spot.
                exoPlayer.seekTo(currentWindow, playbackPosition)
                exoPlayer.addListener(playbackStateListener)
                exoPlayer.prepare()
            }
    }

    private fun releasePlayer() {
        LogManager.log("releasePlayer of VideoPlayer is called!")
        player?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentMediaItemIndex
            playWhenReady = exoPlayer.playWhenReady
            exoPlayer.removeListener(playbackStateListener)
            exoPlayer.release()
        }
        // Clearing the field marks the player as gone, so onResume and later release calls behave
        // correctly.
        player = null
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        viewBinding.videoView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private fun playbackStateListener() = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only STATE_ENDED is acted on. Buffering, ready and idle changes are ignored.
            when (playbackState) {
                Player.STATE_ENDED -> {
                    onMediaItemEnded()
                }
            }
        }
    }

    private fun onMediaItemEnded() {
        JSSurveyHost.instance.sendJSNotification(
            null,
            "VideoDidFinishPlaying"
        )
        finish()
    }

    private fun observeWindowInsetChanges() {
        // On API 31 and up, the bottom-left rounded corner radius is only logged. The insets are
        // returned unchanged, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, windowsInsets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val roundedCorner =
                    windowsInsets.toWindowInsets()?.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT)
                LogManager.log("roundedCorner = ${roundedCorner?.radius}")
            }
            windowsInsets
        }
    }
}
