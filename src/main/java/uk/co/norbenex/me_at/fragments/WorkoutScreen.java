/*
 * Runs a timed workout on screen, driven by a JavaScript screen object that supplies the clip
 * lists, timings, colours and fonts read in onCreateView. Playback starts in surfaceCreated and
 * moves through a small state machine: advanceSeq loads the next clip, and each step then hands
 * off to one of two self-reposting runnables. countDownRunnable ticks once a second through a
 * warmup or cooldown, and timeRemainingRunnable polls the video every 50 ms while an exercise or
 * intro clip plays. Each runnable calls advanceSeq again when its step ends, until the rounds are
 * used up and the JS side is told the workout is complete. Four MediaPlayers share the mute and
 * pause controls, and the total seconds passed are exposed to JS through the proxy class.
 */
package uk.co.norbenex.me_at.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.devadvance.circularseekbar.CircularSeekBar;

import java.io.IOException;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.custom.CircleSurface;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.sections.JsExport;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

/**
 * Implements SurfaceHolder.Callback so the sequence can only begin once the circular video surface
 * exists and a player display can be attached.
 */
public class WorkoutScreen extends Screen implements SurfaceHolder.Callback {

    protected Context mContext;
    private static final String TAG = "WorkoutScreen > ";

    /**
     * Steps of the sequence. WARMUP is a countdown before the intro clip, INTRO_VIDEO plays that
     * clip, COUNTDOWN is the cooldown before each exercise while its next-up clip plays, and VIDEO
     * plays the exercise clip.
     */
    enum SequenceState {
        COUNTDOWN,
        VIDEO,
        WARMUP,
        INTRO_VIDEO,
    }

    private CircleSurface surface;

    private int videoRepetitions;
    /**
     * Used only to estimate totalDurationSeconds; the live progress and time displays use each
     * clip's real duration instead.
     */
    private final int WORKOUT_CLIP_DURATION = 15; //seconds per video

    private MediaPlayer videoPlayer;
    private MediaPlayer countdownAudioPlayer;
    private MediaPlayer motivationalAudioPlayer;
    private MediaPlayer descriptionAudioPlayer;
    /**
     * Each paused flag records that the pause button stopped that player, so resuming restarts
     * only the players that were actually playing.
     */
    private boolean videoPlayerPaused = false;
    private boolean countdownAudioPlayerPaused = false;
    private boolean motivationalAudioPlayerPaused = false;
    private boolean descriptionAudioPlayerPaused = false;

    /**
     * The clip, next-up, description and name arrays are parallel: each is indexed with seqIndex
     * modulo the videoSequence size, so they must be at least as long as videoSequence.
     */
    private JSBaseArray<JSValue> videoSequence;
    private JSBaseArray<JSValue> nextUpClipSequence;
    private JSBaseArray<JSValue> descriptionClipSequence;
    private JSBaseArray<JSValue> exerciseNames;
    private JSBaseArray<JSValue> motivationalClips;
    private String countdownClip;
    private String introVideo;
    private boolean hasIntroVideo;
    private int rounds;
    private int cooldownTime;
    private int warmupCountdown;
    private String accentColor;
    private int trackColor;
    private int progressColor;
    private int infoLayoutTopLeftColor;
    private int infoLayoutBottomRightColor;
    private int rootViewBackgroundColor;
    private int videoTitleTextColor;

    /**
     * Estimated length of the whole workout in seconds; it is the denominator for the total
     * progress bar in both runnables.
     */
    private long totalDurationSeconds;

    private final boolean FINISH_SESSION_IMMEDIATELY = false;


    private ProgressBar progressBarTotal;
    private CircularSeekBar videoProgressBar;
    private TextView videoRemainingTimeTextView;
    private TextView cookDownCountDownTextView;
    private CheckBox playPauseCheckBox;
    private CheckBox muteUnmuteCheckbox;
    private TextView nextUpTextView;
    private TextView videoTitleTextView;
    /**
     * Seconds into the repeated exercise track after which the one chance of a motivational clip
     * is taken.
     */
    private int motivationalTimestamp;

    /**
     * Seconds already counted in the running countdown; it is reset to zero when the countdown
     * ends.
     */
    private int countdownPassed = 0;
    private int countdownDuration;
    /**
     * Starts at -1 so the first cooldown's increment in advanceSeq selects exercise 0.
     */
    private int seqIndex = -1;
    /**
     * Both handlers are created on the fragment's thread, and each runnable reposts itself through
     * its own handler, so removing callbacks on one handler stops only that loop.
     */
    private Handler countdownHandler = new Handler();
    private Handler timeRemainingHandler = new Handler();
    private int currentVideoRepetition = 0;
    /**
     * Duration of the clip now loaded in videoPlayer, read in onPrepared; the remaining-time maths
     * multiplies it by the repetition count, so it treats every repetition as this length.
     */
    private float durationMillisOfCurrentTrack;
    /**
     * Set when a motivational clip has been prepared for the current clip, and cleared after its
     * single chance to play, so at most one attempt is made per clip.
     */
    private boolean needToPlayMotivation = false;

    /**
     * advanceSeq copies nextState into currentState on entry; the runnables and click handlers
     * read currentState, while the onPrepared callback reads nextState to choose what happens once
     * a clip is ready.
     */
    private SequenceState currentState;
    private SequenceState nextState;

    private final String NEXT_UP = "Next up";
    private Uri videoUri;


    public WorkoutScreen() {
    }

    /**
     * Runs once a second while a warmup or cooldown is shown, updating the countdown text, the
     * ring and the total bar. With a duration of 10 it shows 00:10 down to 00:00 over eleven
     * ticks, and the twelfth tick ends the countdown.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownPassed <= countdownDuration) {

                // Shows the seconds left as mm:ss; for example, duration 75 with 10 passed shows
                // 65 seconds as 01:05.
                WorkoutScreen.this.cookDownCountDownTextView.setText(String.format("%02d:%02d", (countdownDuration - countdownPassed) / 60, (countdownDuration - countdownPassed) % 60));
                float newProgress = 0;
                // The ring fills as the fraction passed over duration; for example, 3 of 10
                // seconds gives 0.3, which is set as 30.
                if (countdownPassed > 0) {
                    newProgress = ((100f / countdownDuration) * countdownPassed) / 100f;
                }
                // Plays the countdown sound once, when three seconds remain.
                if (countdownDuration - countdownPassed == 3) {
                    countdownAudioPlayer.start();
                }
                // Only ticks before the last one are counted, so a 10 second countdown adds
                // exactly 10 to the running total even though it displays 11 values.
                if (countdownPassed < countdownDuration) {
                    passedCoolDownSecondsInTotal++;
                }

                // Total progress as a percentage of the estimate; for example, 123 of 492 seconds
                // gives 25.
                int totalProgress = (int) (getTotalPassedSeconds() * 100f / totalDurationSeconds);
                WorkoutScreen.this.progressBarTotal.setProgress(totalProgress);
                WorkoutScreen.this.videoProgressBar.setProgress((int) (newProgress * 100));

                countdownPassed++;
                countdownHandler.postDelayed(this, 1000);
            } else {
                countdownHandler.removeCallbacks(countDownRunnable);
                countdownPassed = 0;
                videoProgressBar.setProgress(0);
                advanceSeq();
            }
        }
    };

    /**
     * Fades in the countdown text and hides the video surface, so a next-up clip plays as audio
     * only.
     */
    private  void prepareForCountdown() {
        cookDownCountDownTextView.animate().alpha(1.0f).setDuration(1000).setInterpolator(new DecelerateInterpolator()).start();
        surface.setAlpha(0);
    }

    /**
     * Fades in the title and hides the countdown text; the surface itself fades in later, once the
     * clip is prepared.
     */
    private  void prepareForVideo() {
        videoTitleTextView.animate().alpha(1.0f).setDuration(1000).setInterpolator(new DecelerateInterpolator()).start();
        cookDownCountDownTextView.setAlpha(0);
    }

    /**
     * Rewrites the two listed substrings to the spelling with a capital U before the URL is used;
     * every other entry is returned unchanged.
     */
    private String getNextUpClipMediaUrl(int i) {
        String s = nextUpClipSequence.get(i).toString().replace("Intro_BoxPressup", "Intro_BoxPressUp").replace("Intro_ChairAssistPushup", "Intro_ChairAssistPushUp");
        return s;
    }

    /**
     * Same kind of rewrite as for next-up clips, for the one listed description name.
     */
    private String getDescriptionClipMediaUrl(int i) {
        String s = descriptionClipSequence.get(i).toString().replace("Description_BoxPressup", "Description_BoxPressUp");
        return s;
    }

    private String getVideoMediaUrl(int i) {
        return videoSequence.get(i).toString();
    }

    /**
     * Sets up an exercise step: the title and video URI for the current exercise, plus its
     * description audio. The description is prepared here but started only in onPrepared, when the
     * video begins.
     */
    private  void prepareForSeqVideo() {
        prepareForVideo();

        // The modulo wraps the index for later rounds; with 4 exercises, seqIndex 5 shows exercise
        // 1 again.
        videoTitleTextView.setText(exerciseNames.get(seqIndex % videoSequence.size()).toString());

        nextUpTextView.setVisibility(View.GONE);
        String remoteUrl = getVideoMediaUrl(seqIndex % videoSequence.size());

        videoUri = Uri.parse(remoteUrl);

        String descClipUrl = getDescriptionClipMediaUrl(seqIndex % videoSequence.size());

        // A description clip that fails to load is only logged; the video step still goes ahead
        // without it.
        try {
            descriptionAudioPlayer.reset();
            descriptionAudioPlayer.setDataSource(mContext, Uri.parse(descClipUrl));
            descriptionAudioPlayer.prepare();
            updateVolumesState();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the sequence one step. It resets the video player, works out the new step from
     * nextState, loads that step's clip and, once the clip is prepared, starts the runnable that
     * times the step. A clip that cannot be opened leads straight on to the following step.
     */
    private void advanceSeq() {
        // The player is reset before each new data source, because MediaPlayer accepts
        // setDataSource only from its idle state.
        videoPlayer.reset();
        videoProgressBar.setProgress(0);

        // After this assignment nextState still equals currentState, so the branches below that
        // test nextState are testing the step being entered.
        currentState = nextState;

        // The warmup loads no clip: it starts the countdown directly, and when that countdown
        // ends, advanceSeq is called again for the intro clip.
        if (currentState == SequenceState.WARMUP) {
            countdownDuration = warmupCountdown;
            prepareForCountdown();
            videoRemainingTimeTextView.setText("");
            videoTitleTextView.setText("Warmup");
            nextUpTextView.setText(NEXT_UP);
            nextUpTextView.setVisibility(View.VISIBLE);
            countdownHandler.post(countDownRunnable);
            nextState = SequenceState.INTRO_VIDEO;
            return;
        }

        if (nextState == SequenceState.INTRO_VIDEO) {
            prepareForVideo();
            videoTitleTextView.setText("Warmup");
            nextUpTextView.setVisibility(View.GONE);
            videoUri = Uri.parse(introVideo);
        } else if (nextState == SequenceState.COUNTDOWN) {
            // Ends the workout once every exercise of every round has run. With 4 exercises and 2
            // rounds, seqIndex 7 gives 8 / 8 = 1 and the workout completes, while seqIndex 6 gives
            // 7 / 8 = 0 and the workout continues. Zero rounds ends it at the first cooldown.
            if (rounds == 0 || ((seqIndex + 1) / (videoSequence.size() * rounds)) >= 1) {
                mJSCoreBridge.invoke(mJsScreen, "didCompleteWorkout");
                return;
            }
            // Each cooldown moves to the next exercise, so the following VIDEO step plays the
            // exercise that was just announced.
            seqIndex++;
            countdownDuration = cooldownTime;
            prepareForSeqCountdown();
        } else {
            prepareForSeqVideo();
        }

        // Only video steps get a motivational clip, chosen at random from the list and prepared
        // here so it can start without delay later.
        if (nextState == SequenceState.INTRO_VIDEO || nextState == SequenceState.VIDEO) {

            // Math.random() is below 1, so the index always falls between 0 and size minus 1.
            String motivationalClipRemoteFile = motivationalClips.get((int) (Math.random() * motivationalClips.size())).toString();

            try {
                motivationalAudioPlayer.reset();
                motivationalAudioPlayer.setDataSource(mContext, Uri.parse(motivationalClipRemoteFile));
                motivationalAudioPlayer.prepare();
                needToPlayMotivation = true;
                updateVolumesState();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The video is prepared asynchronously, and the step starts in onPrepared rather than
        // here.
        try {
            videoPlayer.setDataSource(mContext, videoUri);

            videoPlayer.prepareAsync();
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoPlayer.start();
                    updateVolumesState();
                    durationMillisOfCurrentTrack = videoPlayer.getDuration();
                    // A cooldown starts its countdown once the next-up clip is playing, and sets
                    // VIDEO as the step after it. A video step fades the surface in, sets
                    // COUNTDOWN as the step after it, and starts the remaining-time loop and the
                    // description audio.
                    if (nextState == SequenceState.COUNTDOWN) {
                        nextState = SequenceState.VIDEO;
                        countdownHandler.post(countDownRunnable);
                    } else {
                        surface.animate().alpha(1f).setDuration(700).setInterpolator(new DecelerateInterpolator()).start();
                        nextState = SequenceState.COUNTDOWN;
                        timeRemainingHandler.post(timeRemainingRunnable);
                        descriptionAudioPlayer.start();
                    }
                }
            });
        } catch (IOException e) {
            // A clip that cannot be opened is skipped. A failed next-up clip still leaves its
            // cooldown to run; otherwise the sequence moves straight on to the next cooldown.
            if (currentState == SequenceState.COUNTDOWN) {
                nextState = SequenceState.VIDEO;
                countdownHandler.post(countDownRunnable);
            } else {
                nextState = SequenceState.COUNTDOWN;
                advanceSeq();
            }
            e.printStackTrace();
        }
    }

    /**
     * Cooldown seconds counted by countdown ticks, together with video seconds that are recomputed
     * from the player position on every video tick; their sum is the workout time reported to the
     * progress bar and to JS.
     */
    long passedCoolDownSecondsInTotal;
    float passedSecondsInTotalExceptCoolDown;

    /**
     * Total seconds passed in the workout, as the sum of the counted cooldown seconds and the
     * computed video seconds.
     */
    public float getTotalPassedSeconds() {
        return passedSecondsInTotalExceptCoolDown + passedCoolDownSecondsInTotal;
    }

    /**
     * Set when a track is within 600 ms of its end, so the next tick either repeats the track or
     * ends the step after the final state has been drawn once.
     */
    boolean finishToNextTick = false;
    /**
     * Runs every 50 ms while an exercise or intro clip plays. From the player position it updates
     * the remaining time, the ring and the total bar, and it handles repetitions, the countdown
     * sound and the one motivational chance.
     */
    private Runnable timeRemainingRunnable = new Runnable() {
        @Override
        public void run() {
            // The intro clip plays once; exercise clips loop videoRepetitions times.
            final int repetitions = (currentState != SequenceState.INTRO_VIDEO ? videoRepetitions : 1);
            float totalTrackSeconds = (durationMillisOfCurrentTrack / 1000) * repetitions;
            // For example, a 15000 ms track with 2 repetitions, on repetition 1 at position 4000,
            // gives 30 seconds in total, 19 passed, and 11 shown as 00:11.
            float trackSecondsPassedInTotal = ((durationMillisOfCurrentTrack * (currentVideoRepetition) + videoPlayer.getCurrentPosition()) / 1000F);

            int time = (int) (totalTrackSeconds - trackSecondsPassedInTotal);

            if (currentState == SequenceState.INTRO_VIDEO) {
                passedSecondsInTotalExceptCoolDown = videoPlayer.getCurrentPosition() / 1000F;
            } else {
                // Assumes every earlier exercise clip ran the same length as this one. For
                // example, with 15000 ms, seqIndex 2, 2 repetitions, repetition 1 and position
                // 5000, the result is (15000 × 5 + 5000) / 1000 = 80 seconds.
                passedSecondsInTotalExceptCoolDown = (((durationMillisOfCurrentTrack * ((seqIndex) * videoRepetitions + currentVideoRepetition) + videoPlayer.getCurrentPosition()) / 1000F));
                if (introVideo != null) {
                    // The same fixed 142 seconds is added to totalDurationSeconds when an intro is
                    // present, so passed time and the estimate stay on the same basis.
                    passedSecondsInTotalExceptCoolDown += 142F;
                }
            }
            int totalProgress = (int) (getTotalPassedSeconds() * 100f / totalDurationSeconds);
            WorkoutScreen.this.progressBarTotal.setProgress(totalProgress);

            // The tick after the near-end tick counts the repetition. It either ends the step
            // through advanceSeq, which resets the counter and stops this loop, or replays the
            // track from the start and keeps polling.
            if (finishToNextTick) {
                finishToNextTick = false;
                currentVideoRepetition++;
                if (currentVideoRepetition == repetitions) {
                    currentVideoRepetition = 0;
                    timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
                    advanceSeq();
                } else {
                    videoPlayer.seekTo(0);
                    videoPlayer.start();
                    timeRemainingHandler.postDelayed(timeRemainingRunnable, 50);
                }
                return;
            }

            // Near the end of the track: show the final state and finish on the next tick
            if ((durationMillisOfCurrentTrack - videoPlayer.getCurrentPosition()) < 600) {
                // On the final repetition the display shows 00:00 and a full ring, not a value a
                // few hundred milliseconds short.
                if ((currentVideoRepetition + 1) == videoRepetitions) {
                    videoRemainingTimeTextView.setText("00:00");
                    videoProgressBar.setProgress(100);
                } else {
                    videoRemainingTimeTextView.setText(String.format("%02d:%02d", time / 60, time % 60));

                    videoProgressBar.setProgress((int) (trackSecondsPassedInTotal * 100F / totalTrackSeconds));
                }
                finishToNextTick = true;
                timeRemainingHandler.postDelayed(timeRemainingRunnable, 50);
                return;
            }
            // The countdown sound takes precedence: while three whole seconds remain, the
            // motivation check is skipped for that tick.
            if (time == 3) {
                countdownAudioPlayer.start();
            } else if (needToPlayMotivation) {
                if (trackSecondsPassedInTotal >= motivationalTimestamp) {
                    // The cast gives 0, 1 or 2, so the clip plays on about one track in three, and
                    // never during the intro.
                    int probability = (int) (Math.random() * 3);
                    if (probability == 1 && currentState != SequenceState.INTRO_VIDEO) {
                        motivationalAudioPlayer.start();
                    }
                    // The flag is cleared whether or not the clip played, so later ticks of the
                    // same clip make no further attempt.
                    needToPlayMotivation = false;
                }
            }

            // Ring percentage of all repetitions together; using the earlier example, 19 of 30
            // seconds gives 63.
            float newProgress = trackSecondsPassedInTotal * 100F / totalTrackSeconds;
            final String newTime = String.format("%02d:%02d", time / 60, time % 60);
            videoRemainingTimeTextView.setText(newTime);

            videoProgressBar.setProgress((int) newProgress);

            timeRemainingHandler.postDelayed(timeRemainingRunnable, 50);


        }
    };

    /**
     * Sets up a cooldown: it shows the name of the exercise about to start under the next-up
     * label, and queues that exercise's next-up clip as the video to load.
     */
    private  void prepareForSeqCountdown() {
        prepareForCountdown();
        String exerciseName = exerciseNames.get(seqIndex % videoSequence.size()).toString();
        nextUpTextView.setVisibility(View.VISIBLE);
        nextUpTextView.setText(NEXT_UP);
        videoTitleTextView.setText(exerciseName);
        videoRemainingTimeTextView.setText("");

        // This clip is loaded into videoPlayer, but the surface stays hidden during the countdown,
        // so only its sound is noticed.
        videoUri = Uri.parse(getNextUpClipMediaUrl(seqIndex % videoSequence.size()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole workout; onDestroy clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configureScreen runs first, so the JS configure call and proxy set-up happen before any
        // screen property is read.
        configureScreen();
        mScreenView = inflater.inflate(R.layout.workout_screen_layout, container, false);

        // The JS properties are read once here and are not refreshed later; missing numbers or
        // colours fall back only where getColor gives a default.
        videoSequence = mJSCoreBridge.get(mJsScreen, "videoSequence").toJSArray();
        nextUpClipSequence = mJSCoreBridge.get(mJsScreen, "nextUpClipSequence").toJSArray();
        descriptionClipSequence = mJSCoreBridge.get(mJsScreen, "descriptionClipSequence").toJSArray();
        exerciseNames = mJSCoreBridge.get(mJsScreen, "exerciseNames").toJSArray();
        motivationalClips = mJSCoreBridge.get(mJsScreen, "motivationalClips").toJSArray();
        countdownClip = mJSCoreBridge.get(mJsScreen, "countdownClip").toString();
        // hasIntroVideo tests for undefined or null, and it decides whether the warmup runs. The
        // duration totals instead test introVideo for null.
        hasIntroVideo = !mJSCoreBridge.get(mJsScreen, "introVideo").isUndefined() && !mJSCoreBridge.get(mJsScreen, "introVideo").isNull();
        introVideo = mJSCoreBridge.getStringOrNull(mJsScreen, "introVideo");
        cooldownTime = mJSCoreBridge.get(mJsScreen, "cooldownTime").toNumber().intValue();
        warmupCountdown = mJSCoreBridge.get(mJsScreen, "warmupCountdown").toNumber().intValue();
        motivationalTimestamp = mJSCoreBridge.get(mJsScreen, "motivationalTimestamp").toNumber().intValue();
        // rounds multiplies the exercise list, both for the completion test in advanceSeq and for
        // the duration estimate.
        rounds = mJSCoreBridge.get(mJsScreen, "rounds").toNumber().intValue();
        accentColor = mJSCoreBridge.get(mJsScreen, "accentColor").toString();
        trackColor = mJSCoreBridge.getColor(mJsScreen, "trackColor", Theme.sFadedColor);
        progressColor = mJSCoreBridge.getColor(mJsScreen, "progressColor", Theme.sAccentColor);
        infoLayoutTopLeftColor = mJSCoreBridge.getColor(mJsScreen, "infoColorTop", Theme.sAccentColor);
        infoLayoutBottomRightColor = mJSCoreBridge.getColor(mJsScreen, "infoColorBottom", Theme.sAccentColor);
        rootViewBackgroundColor = mJSCoreBridge.getColor(mJsScreen, "backgroundColor", Color.WHITE);
        videoTitleTextColor = mJSCoreBridge.getColor(mJsScreen, "textColor", Color.WHITE);
        videoRepetitions = mJSCoreBridge.get(mJsScreen, "videoRepetitions").toNumber().intValue();
        progressBarTotal = mScreenView.findViewById(R.id.totalProgress);
        videoProgressBar = mScreenView.findViewById(R.id.videoProgressBar);
        videoRemainingTimeTextView = mScreenView.findViewById(R.id.videoRemainingTimeTextView);
        cookDownCountDownTextView = mScreenView.findViewById(R.id.cookDownCountDownTextView);
        playPauseCheckBox = mScreenView.findViewById(R.id.playPauseCheckBox);
        muteUnmuteCheckbox = mScreenView.findViewById(R.id.muteUnmuteCheckbox);
        nextUpTextView = mScreenView.findViewById(R.id.nextUpTextView);
        videoTitleTextView = mScreenView.findViewById(R.id.videoTitleTextView);
        this.surface = mScreenView.findViewById(R.id.video);

        // accentColor is read as a colour string and parsed here for both timer texts.
        videoRemainingTimeTextView.setTextColor(Color.parseColor(accentColor));
        cookDownCountDownTextView.setTextColor(Color.parseColor(accentColor));

        videoTitleTextView.setTextColor(videoTitleTextColor);
        nextUpTextView.setTextColor(videoTitleTextColor);

        // Empty listener keeps clicks on this overlay from reaching the views below
        mScreenView.findViewById(R.id.viewAboveCircularProgressBar).setOnClickListener((view -> {

        }));

        playPauseCheckBox.setOnClickListener(playPauseOnClickListener);

        muteUnmuteCheckbox.setOnClickListener(muteUnmuteOnClickListener);

        mScreenView.setBackgroundColor(rootViewBackgroundColor);

        // A CSS font from JS sets the title typeface and size, with the size capped at 24 dp so
        // long names fit the circle; without one, the theme's bold font at 20 dp is used.
        String titleFontCss = mJSCoreBridge.getStringOrNull(mJsScreen, "titleFont");
        if(titleFontCss != null) {
            FontUtils.FontInfo fontInfo = FontUtils.fontWithCSSString(titleFontCss);

            videoTitleTextView.setTypeface(fontInfo.typeface);
            float newTextSize = fontInfo.size;
            if (newTextSize > Dp.toPxAsInt(24f)) {
                newTextSize = Dp.toPxAsInt(24f);
            }
            videoTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        } else {
            videoTitleTextView.setTypeface(FontUtils.getFont(Theme.sBoldFont));
            videoTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(20f));
        }

        videoRemainingTimeTextView.setTypeface(FontUtils.getFont(Theme.sBoldFont));
        videoRemainingTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(22f));

        // The next-up font is used at its given size with no cap.
        String nextUpFontCss = mJSCoreBridge.getStringOrNull(mJsScreen, "nextUpFont");
        if(nextUpFontCss != null) {
            FontUtils.FontInfo nextupFontInfo = FontUtils.fontWithCSSString(nextUpFontCss);
            nextUpTextView.setTypeface(nextupFontInfo.typeface);
            nextUpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextupFontInfo.size);
        } else {
            nextUpTextView.setTypeface(FontUtils.getFont(Theme.sRegularFont));
            nextUpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(16f));
        }

        // The cooldown font size is capped at 54 dp; the default is bold at 24 dp.
        String cooldownFontCss = mJSCoreBridge.getStringOrNull(mJsScreen, "cooldownFont");
        if(cooldownFontCss != null) {
            FontUtils.FontInfo fontInfo = FontUtils.fontWithCSSString(cooldownFontCss);

            cookDownCountDownTextView.setTypeface(fontInfo.typeface);
            float newTextSize = fontInfo.size;
            if (newTextSize > Dp.toPxAsInt(54f)) {
                newTextSize = Dp.toPxAsInt(54f);
            }
            cookDownCountDownTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        } else {
            cookDownCountDownTextView.setTypeface(FontUtils.getFont(Theme.sBoldFont));
            cookDownCountDownTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(24f));
        }

        // The info panel gets a diagonal gradient from the top-left colour to the bottom-right
        // colour.
        int[] colors = {infoLayoutTopLeftColor, infoLayoutBottomRightColor};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        gradientDrawable.setCornerRadius(0f);
        mScreenView.findViewById(R.id.layoutInfoView).setBackground(gradientDrawable);

        // The total bar's progress drawable is treated as layers: the first layer is tinted with
        // the track colour and the last with the progress colour.
        LayerDrawable d = (LayerDrawable) progressBarTotal.getProgressDrawable();
        d.getDrawable(0).setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        d.getDrawable(d.getNumberOfLayers() - 1).setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        //set background fill color on seekbar;
        videoProgressBar.setCircleColor(trackColor);
        videoProgressBar.setCircleProgressColor(progressColor);

        // Ambient shadow colour exists only from API 28, so it is set only there.
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        if (sdkInt >= android.os.Build.VERSION_CODES.P) {
            videoProgressBar.setOutlineAmbientShadowColor(progressColor);
        }

        // For example, 2 rounds of 4 exercises, each with 2 repetitions of 15 seconds and a 10
        // second cooldown, gives 8 × 40 = 320 seconds.
        totalDurationSeconds = (rounds * videoSequence.size()) * ((videoRepetitions * WORKOUT_CLIP_DURATION) + cooldownTime);

        // With an intro, the warmup countdown and a fixed 142 seconds are added; continuing the
        // example with a 30 second warmup gives 492.
        if (introVideo != null) {
            totalDurationSeconds += warmupCountdown + 142;
        }

        // Registering the callback is what starts the workout, through surfaceCreated; the
        // translucent format lets the surface fade with its alpha.
        SurfaceHolder surfaceHolder = surface.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        // Four players share one volume setting: video, countdown sound, motivational clip and
        // description.
        videoPlayer = new MediaPlayer();
        countdownAudioPlayer = new MediaPlayer();
        motivationalAudioPlayer = new MediaPlayer();
        descriptionAudioPlayer = new MediaPlayer();
        // The countdown sound is prepared once and restarted by both runnables; a load failure is
        // only logged.
        try {
            countdownAudioPlayer.setDataSource(mContext, Uri.parse(countdownClip));
            countdownAudioPlayer.prepare();
            updateVolumesState();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Makes the video holder the same size as the progress ring so the video sits inside the
        // circle.
        Runnable sizeVideoHolderToProgressRing = new Runnable() {
            @Override
            public void run() {
                // Stops retrying once the view has gone.
                if(mScreenView == null) {
                    return;
                }

                // Retry until the progress bar has been laid out with a real size
                if (videoProgressBar.getWidth() > 0 && videoProgressBar.getHeight() > 0) {
                    ViewExtKt.updateWidthAndHeight(mScreenView.findViewById(R.id.layoutVideoSurfaceHolder), videoProgressBar.getWidth(), videoProgressBar.getHeight());
                } else {
                    videoProgressBar.postDelayed(this, 50);
                }
            }
        };

        videoProgressBar.post(sizeVideoHolderToProgressRing);

        return mScreenView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Styles the action bar with the theme's navigation colour and shows a back arrow.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Theme.sNavigationBarColor));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        final Activity activity = getActivity();
        if (activity != null) {
            updateStatusBarColor(Theme.sNavigationBarColor);
            ScreenUtils.changeStatusBarContrastStyle(activity.getWindow(), true);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The back arrow is routed through the activity's back handling rather than handled here.
        if (item.getItemId() == android.R.id.home) {
            mSurveyActivity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A checked mute box means silence; it is called after each new clip is prepared, so a freshly
     * loaded player follows the current setting.
     */
    private void updateVolumesState() {
        if (!muteUnmuteCheckbox.isChecked()) {
            unMuteVolumes();
        } else {
            muteVolumes();
        }
    }

    private void muteVolumes() {
        updateVolume(0);
    }

    private void unMuteVolumes() {
        updateVolume(1);
    }

    /**
     * Sets the same left and right volume on every player; 0 mutes and 1 is full volume.
     */
    private void updateVolume(float volume) {
        videoPlayer.setVolume(volume, volume);
        countdownAudioPlayer.setVolume(volume, volume);
        motivationalAudioPlayer.setVolume(volume, volume);
        descriptionAudioPlayer.setVolume(volume, volume);
    }

    /**
     * Attaches the native proxy to the JS screen, calls its configure function and reads its name.
     * A proxy error is only logged and does not stop configure from being called.
     */
    @Override
    public void configureScreen() {
        try {
            mScreenProxy = new WorkoutScreen.WorkoutScreenScreenProxy(mJSCoreBridge.context);
            mJSCoreBridge.setProxy(mJsScreen, mScreenProxy);
        } catch (JSException e) {
            e.printStackTrace();
        }

        mJSCoreBridge.invoke(mJsScreen, "configure");

        mScreenName = mJSCoreBridge.get(mJsScreen, "name").toString();
        // Navigation goes through the top activity known to the survey host, cast to
        // SurveyActivity.
        mNativeNavigationHandler = (SurveyActivity) JSSurveyHost.instance.getTopActivity();
    }

    /**
     * Releases all four players and stops both loops, so no queued tick can touch a released
     * player, then clears the keep-awake flag set in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (countdownAudioPlayer != null) {
            countdownAudioPlayer.release();
        }
        if (motivationalAudioPlayer != null) {
            motivationalAudioPlayer.release();
        }
        if (descriptionAudioPlayer != null) {
            descriptionAudioPlayer.release();
        }
        timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
        countdownHandler.removeCallbacks(countDownRunnable);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mContext is used for every setDataSource call, so clips can be loaded only while the
        // fragment is attached.
        mContext = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Pause or resume for the whole sequence, keyed to the checkbox state after the click: checked
     * means paused.
     */
    View.OnClickListener playPauseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox checkBox = (CheckBox) view;

            // Resume restarts the loop for the current step, with video steps on the 50 ms loop
            // and warmup or cooldown on the one-second countdown, and restarts only the players
            // this button paused.
            if (checkBox.isChecked() == false) {
                if (currentState == SequenceState.VIDEO || currentState == SequenceState.INTRO_VIDEO) {
                    timeRemainingHandler.post(timeRemainingRunnable);
                } else {
                    countdownHandler.post(countDownRunnable);
                }
                if (videoPlayerPaused) {
                    videoPlayerPaused = false;
                    videoPlayer.start();
                }
                if (countdownAudioPlayerPaused) {
                    countdownAudioPlayerPaused = false;
                    countdownAudioPlayer.start();
                }
                if (motivationalAudioPlayerPaused) {
                    motivationalAudioPlayerPaused = false;
                    motivationalAudioPlayer.start();
                }
                if (descriptionAudioPlayerPaused) {
                    descriptionAudioPlayerPaused = false;
                    descriptionAudioPlayer.start();
                }
            } else {
                // Pause stops each player that is playing and records it, then removes the pending
                // tick of the current step's loop so the timers freeze.
                if (videoPlayer.isPlaying()) {
                    videoPlayerPaused = true;
                    videoPlayer.pause();
                }
                if (countdownAudioPlayer.isPlaying()) {
                    countdownAudioPlayerPaused = true;
                    countdownAudioPlayer.pause();
                }

                if (motivationalAudioPlayer.isPlaying()) {
                    motivationalAudioPlayerPaused = true;
                    motivationalAudioPlayer.pause();
                }

                if (descriptionAudioPlayer.isPlaying()) {
                    descriptionAudioPlayerPaused = true;
                    descriptionAudioPlayer.pause();
                }
                if (currentState == SequenceState.VIDEO || currentState == SequenceState.INTRO_VIDEO) {
                    timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
                } else {
                    countdownHandler.removeCallbacks(countDownRunnable);
                }
            }
        }
    };
    /**
     * Mute simply reapplies the volume from the checkbox's new state.
     */
    View.OnClickListener muteUnmuteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateVolumesState();

        }
    };

    /**
     * Attaches the player to the surface. On the first creation it starts the sequence with the
     * warmup when an intro exists, or otherwise straight at the first cooldown.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        videoPlayer.setDisplay(surfaceHolder);
        // A recreated surface only reattaches the display; the sequence is already running.
        if (currentState != null) {
            return;
        }
        // COUNTDOWN is the default first step; it is replaced by WARMUP when hasIntroVideo is
        // true.
        nextState = SequenceState.COUNTDOWN;
        if (hasIntroVideo) {
            nextState = SequenceState.WARMUP;
            advanceSeq();
        } else {
            advanceSeq();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    /**
     * Nothing is stopped here; the players are released in onDestroy.
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }

    /**
     * The single extra method JS can call on this screen, in addition to the base export.
     */
    interface WorkoutScreenJsExport extends JsExport {
        int getCurrentSecond();
    }

    /**
     * Proxy given to the JS screen in configureScreen; as an inner class it reads the live
     * counters of this fragment.
     */
    public class WorkoutScreenScreenProxy extends Screen.ScreenProxy implements WorkoutScreenJsExport {

        public WorkoutScreenScreenProxy(@NonNull JSContext ctx) throws JSException {
            super(ctx);
            // Registers the methods of the export interface on this proxy, so that JS can call
            // them.
            JSCoreBridge.getInstance().proxyMethods(this, WorkoutScreenJsExport.class);
        }

        @Override
        public int getCurrentSecond() {
            return (int) WorkoutScreen.this.getTotalPassedSeconds();
        }


    }
}
