/*
 * Plays one audio track full screen, optionally after a countdown and with a second announce clip,
 * and reports events to a JavaScript delegate. Intent extras are copied into fields by
 * readPassedOptions, then initializeView uses them to style the views and build two ExoPlayer
 * instances. The countdown fills the circular bar first; when it ends, onCountDownEnded starts the
 * foreground AudioPlayerService, both players and a 500 ms loop that reuses the same bar for
 * playback position and seeking. The countDownTimerEnded flag is the switch every listener checks:
 * until it is set, the play button drives the countdown and seek controls do nothing. When the
 * main track ends, the views fade out, the delegate gets didFinish and the activity finishes, and
 * onDestroy then releases the players, timer, service and registry entry.
 */
package uk.co.norbenex.me_at.activities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.ColorUtils
import androidx.core.net.toUri
import androidx.core.view.children
import com.devadvance.circularseekbar.CircularSeekBar
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.util.Util
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.liquidplayer.webkit.javascriptcore.JSObject
import uk.co.norbenex.me_at.R
import uk.co.norbenex.me_at.Theme
import uk.co.norbenex.me_at.audio.AudioPlayerService
import uk.co.norbenex.me_at.custom.CountDownTimerWithPause
import uk.co.norbenex.me_at.databinding.AudioPlayerLayoutBinding
import uk.co.norbenex.me_at.ext.animateAlpha
import uk.co.norbenex.me_at.ext.hide
import uk.co.norbenex.me_at.ext.setSafeOnClickListener
import uk.co.norbenex.me_at.ext.show
import uk.co.norbenex.me_at.ext.tintBackground
import uk.co.norbenex.me_at.ext.tintImage
import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.javascript.JSSurveyHost
import uk.co.norbenex.me_at.managers.CrashlyticsManager
import uk.co.norbenex.me_at.managers.ExoAudioPlayerManager
import uk.co.norbenex.me_at.managers.LogManager
import uk.co.norbenex.me_at.utils.FontUtils
import uk.co.norbenex.me_at.utils.MiscUtils
import uk.co.norbenex.me_at.utils.ScreenUtils

/**
 * Both the player registry and the audio service are keyed by the constant
 * UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY, so every instance of this activity uses the same
 * key.
 */
class AudioPlayerActivity : AppCompatActivity() {
    private lateinit var binding: AudioPlayerLayoutBinding

    // The handler that will handle the UI events from JavaScript
    // When the Activity is destroyed, it will be set to NULL
    private var jsDelegate: JSObject? = null

    /**
     * Main-looper handler for the self-reposting progress loop; the loop ends through its own
     * isFinishing/isDestroyed check rather than by removing callbacks.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Required: initializeMainExoPlayer dereferences it with !!, so an intent without
     * EXTRA_AUDIO_URL throws during onCreate.
     */
    private var audioUrl: String? = null

    /**
     * Optional; when null no announce player is built, and the closing fade lasts a fixed 1000 ms.
     */
    private var announceClip: String? = null

    private var title: String? = null

    private var backgroundImage: String? = null

    /**
     * Starts from the app theme and is replaced only when EXTRA_ACCENT_COLOR is present.
     */
    private var accentColor: Int = Theme.sAccentColor

    /**
     * Only the exact value "fade" changes the exit animation (see shouldRunFadeAnimationWhenExit).
     */
    private var transitionStyle: String? = null

    /**
     * White with alpha 50 of 255, roughly 20% opacity, used as the unfilled ring of the progress
     * bar.
     */
    private var trackColor: Int = ColorUtils.setAlphaComponent(Color.WHITE, 50)

    private var albumArt: String? = null

    private var titleFont: String? = null

    private var durationFont: String? = null

    /**
     * When true and an announce clip exists, the end-of-track fade is stretched to the clip's
     * length and the clip is replayed.
     */
    private var finishWithAnnounceClip: Boolean = false

    /**
     * Nullable on purpose: null and false both start from 0; only true jumps to introEndsAtMillis
     * when playback starts.
     */
    private var skipIntroInitially: Boolean? = null

    /**
     * Its presence alone makes the skip-intro button appear and its label switch between skip and
     * play.
     */
    private var introEndsAtMillis: Long? = null

    private var skipIntroButtonColor: Int? = null

    private var skipIntroButtonFont: String? = null

    /**
     * Null or 0 means no countdown: initializeCountDownTimer goes straight to onCountDownEnded.
     */
    private var countDownInitialMillis: Long? = null
    private var countDownTimer: CountDownTimerWithPause? = null
    /**
     * Mode switch read by the play button, the seek buttons, the circular seek bar, the progress
     * loop and the remaining-time prefix.
     */
    private var countDownTimerEnded: Boolean = false
    /**
     * True while the user drags the circular bar; the progress loop skips updates so the thumb is
     * not pulled back to the playing position.
     */
    private var userStartedChangingProgress: Boolean = false
    /**
     * Assigned in initializeView during onCreate; onDestroy reads it without a check.
     */
    private lateinit var mainAudioExoPlayer: ExoPlayer
    private var announceAudioExoPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogManager.log("Activity lifecycle >  ➕ AudioPlayerActivity.onCreate")
        CrashlyticsManager.logMessage("Activity lifecycle >  ➕ AudioPlayerActivity.onCreate")

        // Cleared again in onDestroy, so the flag tracks whether the latest instance is still
        // alive.
        isLastInstanceOfAudioPlayerActivityNotDestroyed = true

        val inflater = LayoutInflater.from(this)
        binding = AudioPlayerLayoutBinding.inflate(inflater)
        setContentView(binding.root)

        // Read once here; didDisappear, didFinish and didClose all go to this captured reference,
        // which onDestroy sets to null.
        jsDelegate = JSSurveyHost.addOnDelegate
        // Must run before initializeView, which styles views and builds players from the fields
        // filled here.
        readPassedOptions(intent)
        ScreenUtils.makeStatusBarTransparent(window)
        initializeView()
        initializeListeners()
    }

    override fun finish() {
        super.finish()

        // Called after super.finish so the fade replaces the default exit transition.
        if (shouldRunFadeAnimationWhenExit()) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LogManager.log("Activity lifecycle >  💀 AudioPlayerActivity.onDestroy")
        CrashlyticsManager.logMessage("Activity lifecycle >  💀 AudioPlayerActivity.onDestroy")

        isLastInstanceOfAudioPlayerActivityNotDestroyed = false

        // Tells the delegate the screen is gone, before the players are torn down.
        jsDelegate?.let { JSCoreBridge.getInstance().invoke(it, "didDisappear") }

        AudioPlayerService.stopAudioPlayerService(UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY)
        val mainPlayer = mainAudioExoPlayer
        // Each teardown step has its own try so one failing release does not skip the rest.
        try {
            mainPlayer.clearMediaItems()
            mainPlayer.release()
        } catch (e: Exception) {
            LogManager.logException(e)
        }
        announceAudioExoPlayer?.let {
            try {
                it.clearMediaItems()
                it.release()
            } catch (e: Exception) {
                LogManager.logException(e)
            }
        }
        try {
            countDownTimer?.cancel()
        } catch (e: Exception) {
            LogManager.logException(e)
        }
        try {
            ExoAudioPlayerManager.remove(UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY)
        } catch (e: Exception) {
            LogManager.logException(e)
        }
        jsDelegate = null
    }

    /**
     * Applies options to the views, creates both players, then starts the countdown 250 ms later
     * via a post on the root view.
     */
    private fun initializeView() {
        backgroundImage?.let {
            binding.audioPlayerRootView.background =
                BitmapDrawable(resources, MiscUtils.loadImageOrPDF(it, null, null))
        }
        title?.let {
            binding.textViewTitle.text = it

            // Title font is applied only when a title was passed; otherwise the text view keeps
            // its layout defaults.
            var titleFontInfo = FontUtils.FontInfo.defaultInfo
            titleFont?.let { info -> titleFontInfo = FontUtils.fontWithCSSString(info) }
            binding.textViewTitle.typeface = titleFontInfo.typeface
            binding.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontInfo.size)
        }

        // Unlike the title, the duration font is applied in every case, using defaultInfo when no
        // CSS string was given.
        var durationFontInfo = FontUtils.FontInfo.defaultInfo
        durationFont?.let { info -> durationFontInfo = FontUtils.fontWithCSSString(info) }
        binding.textViewRemainingTime.typeface = durationFontInfo.typeface
        binding.textViewRemainingTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationFontInfo.size)

        binding.textViewTitle.setTextColor(accentColor)
        binding.textViewRemainingTime.setTextColor(accentColor)

        binding.imageViewSkipForward.tintImage(accentColor)
        binding.imageViewSkipBackward.tintImage(accentColor)
        binding.imageViewPlayPause.tintBackground(accentColor)
        binding.circularProgressBar.circleProgressColor = accentColor

        binding.imageViewDismiss.setImageDrawable(
            IconicsDrawable(this, "gmr-close").apply {
                colorInt = accentColor
                sizeDp = 20
            },
        )
        binding.circularProgressBar.circleColor = trackColor

        // Seek buttons start invisible and disabled; onCountDownEnded fades them in and enables
        // them when each fade finishes.
        binding.imageViewSkipBackward.alpha = 0f
        binding.imageViewSkipForward.alpha = 0f
        binding.imageViewSkipBackward.isEnabled = false
        binding.imageViewSkipForward.isEnabled = false

        // Hidden until playback starts in onCountDownEnded; styling is applied only when an intro
        // end is set.
        binding.textViewSkipIntro.hide()
        introEndsAtMillis?.let {
            skipIntroButtonColor?.let { buttonColor ->
                binding.textViewSkipIntro.tintBackground(buttonColor)
            }

            // Text size changes only with a given font string, while the typeface is set in both
            // cases (defaultInfo otherwise).
            var btnFontInfo = FontUtils.FontInfo.defaultInfo
            skipIntroButtonFont?.let { info ->
                btnFontInfo = FontUtils.fontWithCSSString(info)
                binding.textViewSkipIntro.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    btnFontInfo.size,
                )
            }
            binding.textViewSkipIntro.typeface = btnFontInfo.typeface
        }

        initializeMainExoPlayer()
        initializeAnnouncePlayer()

        // The countdown and the button icon start 250 ms after layout; until then countDownTimer
        // is null, so a play tap only refreshes the icon.
        binding.root.postDelayed(
            {
                initializeCountDownTimer()
                updatePlayPauseButton()
            },
            250,
        )
    }

    private fun initializeAnnouncePlayer() {
        if (announceClip == null) {
            return
        }

        // The early return above guarantees announceClip is non-null here.
        val mediaItem = MediaItem.fromUri(announceClip!!.toUri())

        // Prepared but paused; onCountDownEnded sets playWhenReady on it together with the main
        // player.
        announceAudioExoPlayer =
            ExoPlayer.Builder(this)
                .build()
                .also { exoPlayer ->
                    exoPlayer.setMediaItem(mediaItem)
                    exoPlayer.prepare()
                    exoPlayer.playWhenReady = false
                }
    }

    private fun initializeMainExoPlayer() {
        val mediaItem = MediaItem.fromUri(audioUrl!!.toUri())

        mainAudioExoPlayer =
            ExoPlayer.Builder(this)
                .let { builder ->
                    builder.setSeekForwardIncrementMs(SEEKING_INTERVAL_SECONDS.roundToLong() * 1000)
                    builder.setSeekBackIncrementMs(SEEKING_INTERVAL_SECONDS.roundToLong() * 1000)
                    builder.build()
                }.also { exoPlayer ->
                    ExoAudioPlayerManager.add(UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY, exoPlayer)
                    exoPlayer.setMediaItem(mediaItem)
                    exoPlayer.prepare()
                    exoPlayer.playWhenReady = false
                }

        initializePlayerListener()
    }

    private fun completeInitializationOfMainAudioPlayer() {
        // Other running player services are stopped first, so only this activity's track holds a
        // foreground service afterwards.
        AudioPlayerService.stopAllAudioPlayerServices()

        val msgIntent = Intent(this, AudioPlayerService::class.java)
        msgIntent.putExtra("playerUUID", UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY)
        msgIntent.putExtra("playerTitle", title)
        msgIntent.putExtra("playerAlbumArt", albumArt)

        // ExoPlayer's Util.startForegroundService calls startForegroundService on API 26+ and
        // startService below it.
        Util.startForegroundService(this, msgIntent)
        AudioPlayerService.updateNotificationOfPlayer(UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY)

        // Started only once the countdown is over, from onCountDownEnded.
        mainHandler.post(
            object : Runnable {
                // Refreshes the playback progress every 500 ms until the activity goes away
                override fun run() {
                    if (isFinishing || isDestroyed) {
                        return
                    }

                    // Refreshes only after the countdown and while no drag is in progress; the
                    // loop itself keeps rescheduling either way.
                    if (countDownTimerEnded && !userStartedChangingProgress) {
                        updateProgressOfAudioPlayer()
                    }
                    mainHandler.postDelayed(this, 500)
                }
            },
        )
    }

    private fun initializeCountDownTimer() {
        // No countdown configured: skip straight to playback.
        if (countDownInitialMillis == null) {
            onCountDownEnded()
            return
        }
        if (countDownInitialMillis == 0L) {
            onCountDownEnded()
            return
        }

        countDownTimerEnded = false
        // Ticks every 25 ms for a smooth ring; each tick also refreshes the icon, since the timer
        // can be paused from the button.
        countDownTimer =
            object : CountDownTimerWithPause(countDownInitialMillis!!, 25) {
                override fun onTick(millisUntilFinished: Long) {
                    updateProgressAndRemainingTimeOfCountDownTimer(millisUntilFinished)
                    updatePlayPauseButton()
                }

                override fun onFinish() {
                    onCountDownEnded()
                }
            }
        // Draws the ring before the first tick: remaining 0 gives elapsed = initial, so the bar
        // shows full and the text "- 0:00" until the first tick overwrites both.
        updateProgressAndRemainingTimeOfCountDownTimer(0)
        countDownTimer?.start()
    }

    private fun initializePlayerListener() {
        mainAudioExoPlayer.addListener(
            object : Player.Listener {
                override fun onTimelineChanged(
                    timeline: Timeline,
                    reason: Int,
                ) {
                    LogManager.log("AudioPlayerActivity > onTimelineChanged called, , reason = $reason")
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    LogManager.log("AudioPlayerActivity > onPlaybackStateChanged called, playbackState = $playbackState")
                    // Only STATE_ENDED is acted on; the other states are just logged.
                    when (playbackState) {
                        Player.STATE_ENDED -> {
                            onMainAudioEnded()
                        }
                    }
                }

                // When playback stops, the icon is refreshed here only in STATE_IDLE; other pauses
                // arrive through onPlayWhenReadyChanged below.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    LogManager.log("AudioPlayerActivity > onIsPlayingChanged called, isPlaying = $isPlaying")
                    if (isPlaying) {
                        updatePlayPauseButton()
                    } else {
                        val isAudioIdle = mainAudioExoPlayer.playbackState == Player.STATE_IDLE
                        if (isAudioIdle) {
                            updatePlayPauseButton()
                        }
                    }
                }

                override fun onPlayWhenReadyChanged(
                    playWhenReady: Boolean,
                    reason: Int,
                ) {
                    LogManager.log("AudioPlayerActivity > onPlayWhenReadyChanged called, playWhenReady = $playWhenReady, reason = $reason")
                    // Handles pauses from any source (button, notification, audio focus) while the
                    // player is not idle, so the icon follows the real state.
                    if (!playWhenReady) {
                        if (mainAudioExoPlayer.playbackState != Player.STATE_IDLE) {
                            updatePlayPauseButton()
                        }
                    }
                }
            },
        )
    }

    private fun onMainAudioEnded() {
        val announceAudio = announceAudioExoPlayer

        // With finishWithAnnounceClip, the announce player is rewound; its playWhenReady is
        // already true from onCountDownEnded, so it replays, and the fade lasts its duration (0 if
        // still unknown). Otherwise the fade lasts 1000 ms.
        val totalDuration =
            if (finishWithAnnounceClip && announceAudio != null) {
                announceAudio.seekTo(0)
                announceAudio.getTotalDurationOfPlayerInMillis()
            } else {
                1000L
            }

        val animatorSet = AnimatorSet()
        // Every child of the root is disabled and faded to alpha 0 in the same set, so no control
        // takes input during the fade.
        binding.audioPlayerRootView.children.forEach { view ->
            view.isEnabled = false

            val animator = ObjectAnimator.ofFloat(view, "alpha", 0.0f)
            animatorSet.playTogether(animator)
        }

        animatorSet.duration = totalDuration
        animatorSet.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    jsDelegate?.let {
                        // Reported in whole seconds by integer division, e.g. 95_400 ms becomes
                        // 95.
                        val duration = mainAudioExoPlayer.getTotalDurationOfPlayerInMillis() / 1000
                        JSCoreBridge.getInstance().invoke(it, "didFinish", duration)
                    }
                    // Finishes only after the fade, so the announce clip can play out during it.
                    finish()
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            },
        )
        animatorSet.start()
    }

    /**
     * Maps an unknown duration (C.TIME_UNSET) to 0 so the progress and seek calculations get a
     * non-negative length.
     */
    private fun ExoPlayer.getTotalDurationOfPlayerInMillis(): Long {
        val duration = this.duration
        return if (duration == C.TIME_UNSET) {
            0L
        } else {
            duration
        }
    }

    /**
     * Called from the timer's onFinish or directly when no countdown is set; this is the only
     * place countDownTimerEnded becomes true.
     */
    internal fun onCountDownEnded() {
        // Set first so the text drawn next has no minus prefix.
        countDownTimerEnded = true
        updateProgressAndRemainingTimeOfCountDownTimer(0L)
        completeInitializationOfMainAudioPlayer()

        // Playback starts 250 ms later; when skipIntroInitially is true, the main track then jumps
        // to the intro end before the first progress refresh.
        binding.root.postDelayed(
            {
                mainAudioExoPlayer.playWhenReady = true
                announceAudioExoPlayer?.playWhenReady = true

                introEndsAtMillis?.let {
                    binding.textViewSkipIntro.show()
                    if (skipIntroInitially == true) {
                        mainAudioExoPlayer.seekTo(it)
                    }
                }
            },
            250,
        )
        // First progress refresh after playback starts; the 500 ms loop started above keeps it
        // current afterwards.
        binding.root.postDelayed(
            { updateProgressOfAudioPlayer() },
            500,
        )
        // Fades each seek button in over 300 ms and enables it only when its fade completes.
        binding.imageViewSkipBackward.animateAlpha(
            1.0f,
            300L,
        ) {
            binding.imageViewSkipBackward.isEnabled = true
        }
        binding.imageViewSkipForward.animateAlpha(
            1.0f,
            300L,
        ) {
            binding.imageViewSkipForward.isEnabled = true
        }
    }

    /**
     * Example: initial 5000 ms and 3750 ms remaining give elapsed 1250, 0.25 of the ring, progress
     * 2500, and text "- 0:04" (3.75 rounded up).
     */
    internal fun updateProgressAndRemainingTimeOfCountDownTimer(millisUntilFinished: Long) {
        // 10_000 steps give the ring a resolution of 0.01% for both countdown and playback.
        binding.circularProgressBar.max = 10_000
        if (countDownInitialMillis == null || countDownInitialMillis == 0L) {
            binding.circularProgressBar.progress = 0
        } else {
            val overallElapsedTime = countDownInitialMillis!! - millisUntilFinished
            val percentage: Float = overallElapsedTime / countDownInitialMillis!!.toFloat()
            binding.circularProgressBar.progress = (binding.circularProgressBar.max * percentage).roundToInt()
        }
        updateRemainingTimeText(millisUntilFinished)
    }

    private fun updateProgressOfAudioPlayer() {
        binding.circularProgressBar.max = 10_000
        try {
            val elapsedTimeInMillis = mainAudioExoPlayer.currentPosition
            val totalDurationInMillis = mainAudioExoPlayer.getTotalDurationOfPlayerInMillis()
            // Example: position 45_000 of 180_000 gives 0.25, progress 2500, and 135_000 ms
            // remaining shown as " 2:15".
            val percentage: Float = elapsedTimeInMillis.toFloat() / totalDurationInMillis
            binding.circularProgressBar.progress = (binding.circularProgressBar.max * percentage).roundToInt()
            updateRemainingTimeText(totalDurationInMillis - elapsedTimeInMillis)

            // Before the intro end the button offers to skip it; after it, the button offers to
            // replay the intro.
            introEndsAtMillis?.let {
                if (elapsedTimeInMillis < it) {
                    binding.textViewSkipIntro.text = getString(R.string.skip_intro)
                } else {
                    binding.textViewSkipIntro.text = getString(R.string.play_intro)
                }
            }
        } catch (error: Exception) {
            // Reached for example when duration and position are both 0: 0/0 is NaN, roundToInt
            // throws, and the bar and text reset to 0.
            binding.circularProgressBar.progress = 0
            updateRemainingTimeText(0)
        }
    }

    private fun updateRemainingTimeText(remainingTimeMillis: Long) {
        val remainingTotalSeconds: Long = ceil(remainingTimeMillis / 1000.0).toLong()
        val remainingMinutes: Long = remainingTotalSeconds / 60
        // The total is rounded up to whole seconds before splitting, so a partial second still
        // shows. For example, 90_500 ms gives ceil(90.5) = 91 seconds, shown as " 1:31". %2d
        // pads the minutes with a space to two columns.
        val remainingSeconds: Int = (remainingTotalSeconds % 60).toInt()
        // The minus prefix marks countdown time; playback time shows without it.
        val prefix = if (countDownTimerEnded) "" else "-"
        val text = String.format("%s%2d:%02d", prefix, remainingMinutes, remainingSeconds)
        binding.textViewRemainingTime.text = text
    }

    private fun initializeListeners() {
        binding.imageViewPlayPause.setOnClickListener {
            // During the countdown the button starts, pauses or resumes the timer instead of the
            // player.
            if (!countDownTimerEnded) {
                if (countDownTimer != null && !countDownTimer!!.isStarted) {
                    countDownTimer!!.start()
                } else {
                    if (isCountDownTimerPaused()) {
                        countDownTimer?.resume()
                    } else {
                        countDownTimer?.pause()
                    }
                }
                updatePlayPauseButton()
                return@setOnClickListener
            }
            // Toggling playWhenReady lets the listener callbacks above follow the change; the icon
            // is also refreshed right away.
            mainAudioExoPlayer.playWhenReady = !mainAudioExoPlayer.playWhenReady
            updatePlayPauseButton()
        }

        // The delegate hears didClose before finish, and later didDisappear from onDestroy.
        binding.imageViewDismiss.setSafeOnClickListener {
            jsDelegate?.let { JSCoreBridge.getInstance().invoke(it, "didClose") }
            finish()
        }

        // Seeking is ignored during the countdown, even though the button is hidden and disabled
        // then.
        binding.imageViewSkipForward.setOnClickListener {
            if (!countDownTimerEnded) {
                return@setOnClickListener
            }
            mainAudioExoPlayer.seekForward()
        }

        binding.imageViewSkipBackward.setOnClickListener {
            if (!countDownTimerEnded) {
                return@setOnClickListener
            }
            mainAudioExoPlayer.seekBack()
        }

        // Toggles between the intro end and the start, matching the label set by
        // updateProgressOfAudioPlayer.
        binding.textViewSkipIntro.setSafeOnClickListener {
            introEndsAtMillis?.let {
                if (mainAudioExoPlayer.currentPosition < it) {
                    mainAudioExoPlayer.seekTo(it)
                } else {
                    mainAudioExoPlayer.seekTo(0)
                }
            }
        }

        binding.circularProgressBar.setOnSeekBarChangeListener(
            object : CircularSeekBar.OnCircularSeekBarChangeListener {
                override fun onProgressChanged(
                    circularSeekBar: CircularSeekBar,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    // Only previews the remaining time while dragging after the countdown; the
                    // actual seek waits for onStopTrackingTouch.
                    if (!countDownTimerEnded || !userStartedChangingProgress) {
                        return
                    }

                    val percentage: Float = progress.toFloat() / binding.circularProgressBar.max
                    // Example: progress 7500 on a 200_000 ms track gives 0.75, so 50_000 ms
                    // remaining, shown as " 0:50".
                    val remainingTime: Long = (mainAudioExoPlayer.getTotalDurationOfPlayerInMillis() * (1 - percentage)).roundToLong()
                    updateRemainingTimeText(remainingTime)
                }

                override fun onStartTrackingTouch(seekBar: CircularSeekBar?) {
                    if (!countDownTimerEnded) {
                        return
                    }
                    // Freezes the progress loop so the thumb stays where the user holds it.
                    userStartedChangingProgress = true
                }

                override fun onStopTrackingTouch(seekBar: CircularSeekBar?) {
                    if (seekBar == null) {
                        return
                    }
                    if (!countDownTimerEnded) {
                        return
                    }

                    // Example: releasing at 2500 on a 200_000 ms track seeks to 0.25 × 200_000 =
                    // 50_000 ms.
                    val percentage = seekBar.progress.toFloat() / binding.circularProgressBar.max
                    val afterTimeMillis = (mainAudioExoPlayer.getTotalDurationOfPlayerInMillis() * percentage).roundToLong()
                    mainAudioExoPlayer.seekTo(afterTimeMillis)
                    // Cleared after the seek so the next loop pass and the call below read the new
                    // position.
                    userStartedChangingProgress = false
                    updateProgressOfAudioPlayer()
                }
            },
        )
    }

    /**
     * A paused flag only counts once the timer has started; a missing timer counts as not paused.
     */
    private fun isCountDownTimerPaused(): Boolean {
        return if (countDownTimer == null) {
            false
        } else {
            countDownTimer!!.isStarted && countDownTimer!!.isPaused
        }
    }

    private fun updateImageOfPlayPauseButton(currentStateIsPaused: Boolean) {
        if (currentStateIsPaused) {
            binding.imageViewPlayPause.background =
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_round_play_arrow_24,
                )
        } else {
            binding.imageViewPlayPause.background =
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_round_pause_24,
                )
        }
        // The new drawable replaces the tinted one, so the accent tint is applied again each time.
        binding.imageViewPlayPause.tintBackground(accentColor)
    }

    internal fun updatePlayPauseButton() {
        if (!countDownTimerEnded) {
            updateImageOfPlayPauseButton(isCountDownTimerPaused())
        } else {
            // Shown as paused only when the player is neither playing nor waiting to play, so
            // buffering with playWhenReady true shows the pause icon.
            val isPaused = (!mainAudioExoPlayer.isPlaying && !mainAudioExoPlayer.playWhenReady)
            updateImageOfPlayPauseButton(isPaused)
        }
    }

    private fun readPassedOptions(intent: Intent) {
        audioUrl = intent.getStringExtra(EXTRA_AUDIO_URL)
        announceClip = intent.getStringExtra(EXTRA_ANNOUNCE_CLIP)
        title = intent.getStringExtra(EXTRA_TITLE)
        backgroundImage = intent.getStringExtra(EXTRA_BACKGROUND_IMAGE)
        albumArt = intent.getStringExtra(EXTRA_ALBUM_ART)
        // The key must be present and non-null; Bundle's getFloat returns the 5f default if the
        // value is not a Float. Example: 2.5 gives 2500 ms.
        if (intent.hasExtra(EXTRA_COUNTDOWN_SECONDS) && intent.extras!![EXTRA_COUNTDOWN_SECONDS] != null) {
            val seconds = intent.getFloatExtra(EXTRA_COUNTDOWN_SECONDS, 5f)
            countDownInitialMillis = (seconds * 1_000).toLong()
        }
        intent.getStringExtra(EXTRA_ACCENT_COLOR)?.let {
            accentColor = MiscUtils.colorFromString(it)
        }
        intent.getStringExtra(EXTRA_TRANSITION_STYLE)?.let {
            transitionStyle = it
        }
        intent.getStringExtra(EXTRA_TRACK_COLOR)?.let {
            trackColor = MiscUtils.colorFromString(it)
        }
        titleFont = intent.getStringExtra(EXTRA_TITLE_FONT)
        durationFont = intent.getStringExtra(EXTRA_DURATION_FONT)
        // Without the extra the field keeps its false default.
        if (intent.hasExtra(EXTRA_FINISH_WITH_ANNOUNCE_CLIP)) {
            finishWithAnnounceClip =
                intent.getBooleanExtra(
                    EXTRA_FINISH_WITH_ANNOUNCE_CLIP,
                    false,
                )
        }
        if (intent.hasExtra(EXTRA_SKIP_INTRO_INITIALLY) && intent.extras!![EXTRA_SKIP_INTRO_INITIALLY] != null) {
            skipIntroInitially = intent.getBooleanExtra(EXTRA_SKIP_INTRO_INITIALLY, false)
        }
        // Seconds become milliseconds, e.g. 12.5 becomes 12_500; a missing or null value leaves
        // the intro feature off.
        if (intent.hasExtra(EXTRA_INTRO_ENDS_AT) && intent.extras!![EXTRA_INTRO_ENDS_AT] != null) {
            val introEndsAt = intent.getFloatExtra(EXTRA_INTRO_ENDS_AT, 0f)
            introEndsAtMillis = (introEndsAt * 1_000).toLong()
        }
        intent.getStringExtra(EXTRA_SKIP_INTRO_BUTTON_COLOR)?.let {
            skipIntroButtonColor = MiscUtils.colorFromString(it)
        }
        intent.getStringExtra(EXTRA_SKIP_INTRO_BUTTON_FONT)?.let {
            skipIntroButtonFont = it
        }
    }

    private fun shouldRunFadeAnimationWhenExit(): Boolean {
        // equals is case-sensitive, so "Fade" does not trigger the fade.
        return transitionStyle != null && transitionStyle.equals("fade")
    }

    companion object {
        private const val TAG = "AudioPlayerActivity > "

        const val ACTIVITY_REQUEST_CODE = 298

        /**
         * Used in seconds and converted to milliseconds for the player builder.
         */
        const val SEEKING_INTERVAL_SECONDS = 30f

        /**
         * Shared key for ExoAudioPlayerManager and AudioPlayerService; every instance of this
         * activity uses it.
         */
        const val UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY = "IdOfMainAudioInAudioPlayerActivity"

        /**
         * Intent extra keys read by readPassedOptions; callers must use these exact strings.
         */
        const val EXTRA_AUDIO_URL = "audioURL"

        const val EXTRA_ANNOUNCE_CLIP = "announceClip"

        const val EXTRA_TITLE = "title"

        const val EXTRA_BACKGROUND_IMAGE = "backgroundImage"

        const val EXTRA_ACCENT_COLOR = "accentColor"

        const val EXTRA_COUNTDOWN_SECONDS = "countdownSeconds"

        const val EXTRA_TRANSITION_STYLE = "transitionStyle"

        const val EXTRA_TRACK_COLOR = "trackColor"

        const val EXTRA_TITLE_FONT = "titleFont"

        const val EXTRA_DURATION_FONT = "durationFont"

        const val EXTRA_FINISH_WITH_ANNOUNCE_CLIP = "finishWithAnnounceClip"

        const val EXTRA_ALBUM_ART = "albumArt"

        const val EXTRA_SKIP_INTRO_INITIALLY = "skipIntroInitially"

        const val EXTRA_INTRO_ENDS_AT = "introEndsAt"

        const val EXTRA_SKIP_INTRO_BUTTON_COLOR = "skipIntroButtonColor"

        const val EXTRA_SKIP_INTRO_BUTTON_FONT = "skipIntroButtonFont"

        /**
         * Set true in onCreate and false in onDestroy of the latest instance.
         */
        var isLastInstanceOfAudioPlayerActivityNotDestroyed: Boolean = false
    }
}
