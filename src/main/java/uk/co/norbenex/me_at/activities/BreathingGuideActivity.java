/*
 * Runs a timed breathing-guide session: it reads the session parameters from the launching intent,
 * creates and starts an audio track after a delay, and then drives everything from the player's
 * position. A self-reposting one-second tick updates the remaining-time label, fades caption lines
 * in and out, and adds or removes a breathing-ball fragment inside a time window. A second handler
 * switches the fragment's four phase durations at the times in transitionTimes. Play/pause taps,
 * lifecycle pauses, closing and completion all share the isPaused flag, the player and the
 * handlers, and report to a JavaScript delegate as didClose, didFinish or didDisappear.
 */
package uk.co.norbenex.me_at.activities;

import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.breathingguide.BreathGuideFragment;
import uk.co.norbenex.me_at.ext.ImageViewExtKt;
import uk.co.norbenex.me_at.ext.SwitchCompatExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.ColorManager;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.FileUtils;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class BreathingGuideActivity extends AppCompatActivity {
    public static final int RESOURCE_CODE = 1;

    /*** Player UI ***/

    ImageView imageViewPlayPause;
    TextView textViewRemainingTime;
    TextView textViewFadingText;

    /** Data from Webview JS */
    private String primaryTypeFaceName;
    private Typeface primaryTypeFace;
    private Typeface primaryLightTypeFace;
    /**
     * Timing values are in seconds of audio position: startAudioAt delays player creation,
     * startBreathViewAt and endBreathViewAt bound the window in which the fragment is shown, and
     * transitionDuration is the wait between the fragment's fade-out and its removal.
     */
    private double startAudioAt;
    private double startBreathViewAt;
    private double endBreathViewAt;
    private double ballSize;
    private double transitionDuration;
    private double standardTransitionDuration;
    private String playButtonImage;
    private String pauseButtonImage;
    private String closeButtonImage;
    private String muteButtonImage;
    private String primaryLightFontName;
    private String modeText;
    /**
     * Stays 0 when the extra is missing or "undefined"; it tints every icon and colours the
     * remaining-time and caption text.
     */
    private int foregroundColor;
    private String audio;
    /**
     * Each entry holds four seconds values indexed by BreathingPhase; transitionTimes.get(i) is
     * the audio position, in seconds, at which entry i+1 replaces entry i.
     */
    private ArrayList<float[]> breathDurations;
    private ArrayList<Double> transitionTimes;

    /** Text data for fading text */
    private List<String> textLines;
    /**
     * Walked in list order by updateFadingText, so an entry is only reached once every earlier
     * entry's start time has passed.
     */
    private List<FadingText> allFadingText;

    /** Background gradient geometry */
    private final float DEFAULT_CENTER_X = 0.5F;
    private final float DEFAULT_CENTER_Y = 0.5F;
    private final float mGradientRadius = 300.0F;

    /** Durations of the fade in/out of text */
    private static final float FADING_TEXT_FADE_IN_DURATION_SECONDS = 2F;
    private static final float FADING_TEXT_FADE_OUT_DURATION_SECONDS = 2F;

    /** Colors to paint background */
    private final int mInnerColour = App.instance.getColor(R.color.breathingGuideGradientColor1);
    private final int mOuterColour = App.instance.getColor(R.color.breathingGuideGradientColor2);

    /** JS Delegate bridge */
    private JSObject delegateJSObject;

    /**
     * Holds the wanted state: callers flip or set it first and then call onPlayStateUpdated, which
     * reads it to choose pause or resume.
     */
    private boolean isPaused = false;

    private MediaPlayer mediaPlayer;

    // Total passed time timers
    private Handler startAudioHandler = new Handler();
    private Handler breathTransitionHandler = new Handler();
    private Handler timeRemainingHandler = new Handler();


    private BreathGuideFragment breathGuideFragment;

    private boolean removingGraphViewStarted = false;
    private ObjectAnimator fadingTextObjectAnimator;

    /**
     * -1 means no caption has appeared yet; the index only moves forward, one entry per step.
     */
    private int lastAppearedFadingTextIndex = -1;
    private int nextTextToShowStart;
    private int nextTextToShowDuration;
    private String nextTextToShow;
    private AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
    private AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);

    /**
     * -1 until the fragment first exists; afterwards an index into breathDurations that
     * breathTransitionRunnable advances.
     */
    private int lastAppliedBreathingPhaseIndex = -1;
    /**
     * Stops the one-second tick from posting a second transition while one is pending; cleared
     * when the transition runs or playback pauses.
     */
    private boolean nextBreatingTransitionScheduled = false;

    /**
     * Last position read by the tick, returned by getPassedMillis if the player call throws.
     */
    private int passedMillisFallback;
    private List<Integer> statementsStartTime = new LinkedList<>();

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.log("Activity lifecycle >  ➕ BreathingGuideActivity.onCreate");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  ➕ BreathingGuideActivity.onCreate");
        log("Lifecycle > onCreate");

        // Without an initialized JS host the session cannot be built, so control returns to the
        // root before the layout is set or any extras are read.
        if (!JSSurveyHost.instance.isInitialized()) {
            App.instance.resetToRootActivity();
            return;
        }
        setContentView(R.layout.breathing_guide_layout);
        updateScreenStyle();
        // Extras must be read before the views are set up, because the styling calls use the fonts
        // and foregroundColor taken from them.
        readPassedExtras();
        initializeViews();
        updateViewBackground();
        // The multiply happens before the cast, so fractional seconds are kept: 2.7 gives 2700 ms.
        startAudioHandler.postDelayed(startAudioRunnable, (long) (startAudioAt * 1000));

    }

    private void updateScreenStyle() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScreenUtils.makeStatusBarTransparent(getWindow());
        ScreenUtils.hideSystemUi(getWindow());
    }

    /**
     * Not calling super leaves the bundle empty, so neither view nor fragment state is written for
     * a recreated activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state
    }

    /**
     * The values double as indexes into each four-element array in breathDurations.
     */
    private @interface BreathingPhase {
        /** Breathe in */
        int IN = 0;

        /** Hold after breathe in */
        int IN_HOLD = 1;

        /** Breathe out */
        int OUT = 2;

        /** Hold after breathe out*/
        int OUT_HOLD = 3;
    }

    private void readPassedExtras() {

        // Captured once here; every later didClose, didFinish and didDisappear call goes to this
        // reference.
        delegateJSObject = JSSurveyHost.addOnDelegate;

        // Every read assumes the extras bundle is present; a missing double key reads as 0.0.
        standardTransitionDuration = getIntent().getExtras().getDouble("standardTransitionDuration");

        primaryTypeFaceName = getIntent().getExtras().getString("fontPrimary");
        primaryTypeFace = FontUtils.getTypeFaceFromPostscriptName(primaryTypeFaceName);

        primaryLightFontName = getIntent().getExtras().getString("fontPrimaryLight");
        primaryLightTypeFace = FontUtils.getTypeFaceFromPostscriptName(primaryLightFontName);

        startAudioAt = getIntent().getExtras().getDouble("startAudioAt");

        transitionDuration = getIntent().getExtras().getDouble("transitionDuration");

        startBreathViewAt = getIntent().getExtras().getDouble("startBreathViewAt");

        // Extract endBreathViewAt
        endBreathViewAt = getIntent().getExtras().getDouble("endBreathViewAt");
        // Double.MAX_VALUE makes the tick's removal test never pass, so the fragment stays until
        // the guide is closed.
        if (Double.isNaN(endBreathViewAt))
            endBreathViewAt = Double.MAX_VALUE;
        if (enableTestingMode)
            endBreathViewAt = 228; // 3:48


        ballSize = getIntent().getExtras().getDouble("ballSize");

        playButtonImage = getIntent().getExtras().getString("playButtonImage");

        pauseButtonImage = getIntent().getExtras().getString("pauseButtonImage");

        closeButtonImage = getIntent().getExtras().getString("closeButtonImage");

        muteButtonImage = getIntent().getExtras().getString("muteButtonImage");

        // Foreground color
        String foreground = getIntent().getExtras().getString("foregroundColor");
        if (foreground != null && !foreground.equals("undefined"))
            foregroundColor = MiscUtils.colorFromString(foreground);


        // Breath guide and text modeValue
        modeText = getIntent().getExtras().getString("modeText");

        // Audio file
        audio = getIntent().getExtras().getString("audio");


        // Breath guide and text breath durations
        ArrayList<String> breathDurationsStringList = getIntent().getExtras().getStringArrayList("breathDurations");
        // Each string is a comma list, e.g. "4, 2,4" gives {4, 2, 4, 0}: missing trailing fields
        // become 0, fields past the fourth are ignored, and a non-number throws during onCreate.
        breathDurations = new ArrayList<>(breathDurationsStringList.size());
        for (String perPhase: breathDurationsStringList) {
            String[] durationArray = perPhase.split(",");

            float[] durationsFloat = new float[4];
            for (int idx = 0; idx < 4; ++idx) {
                if (durationArray.length <= idx) {
                    durationsFloat[idx] = 0;// "pause" as default value
                } else {
                    durationsFloat[idx] = Float.parseFloat(durationArray[idx].trim());
                }
            }

            breathDurations.add(durationsFloat);
        }

        // Breath phase transition times
        List<String> transitionTimesStringList = getIntent().getExtras().getStringArrayList("transitionTimes");
        transitionTimes = new ArrayList<>(transitionTimesStringList.size());
        for (String perPhase: transitionTimesStringList) {
            transitionTimes.add(Double.parseDouble(perPhase));
        }

        // Text for fading text
        textLines = Arrays.asList(getIntent().getExtras().getString("text").split("\n"));
        allFadingText = FadingText.parse(textLines);
    }

    private void updateViewBackground() {
        setDefaultBackgroundDrawable();
    }

    private void setDefaultBackgroundDrawable() {
        // A diagonal top-left to bottom-right linear gradient between the two colour resources,
        // with square corners.
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {mInnerColour, mOuterColour});
        gradient.setCornerRadius(0f);
        View layout = findViewById(R.id.layoutRoot);
        layout.setBackground(gradient);
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "02:05" and 3725 gives "62:05".
     */
    private String secondsToReadableFormat(int seconds) {
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        return String.format(String.format("%02d:%02d", minutes, remainingSeconds));
    }

    private void initializeViews() {
        textViewFadingText = findViewById(R.id.fadingText);
        textViewRemainingTime = findViewById(R.id.breath_guide_time_remaining);
        imageViewPlayPause = findViewById(R.id.breathing_play_pause);

        TextView textViewModeText = findViewById(R.id.modeTextView);
        textViewModeText.setText(modeText);

        setPlayPauseButton();

        setUpCloseButton();

        setStyleOfRemainingTime();

        setStyleOfModeText();

        setStyleOfFadingText();

        setStyleOfAudioSwitchAndMuteIcon();

        setMuteSwitchViewListener();
    }

    private void setMuteSwitchViewListener() {

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.audioSwitch);

        // Volume and icon change only once the player exists; a toggle before the audio starts
        // only moves the switch.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mediaPlayer != null) {
                    if (isChecked) {
                        mediaPlayer.setVolume(1, 1);
                    } else {
                        mediaPlayer.setVolume(0, 0);
                    }

                    updateMuteUnMuteImage();
                }
            }
        });
    }

    private void setStyleOfAudioSwitchAndMuteIcon() {
        // The icon is drawn from the switch's checked state as laid out, before any listener runs.
        SwitchCompatExtKt.updateColor((SwitchCompat) findViewById(R.id.audioSwitch), App.instance, getColor(R.color.colorPrimary));
        updateMuteUnMuteImage();
    }

    private void setStyleOfRemainingTime() {
        TextView viewRemainingTime = findViewById(R.id.breath_guide_time_remaining);
        viewRemainingTime.setTypeface(primaryTypeFace);
        viewRemainingTime.setTextColor(foregroundColor);
    }

    private void setStyleOfModeText() {
        TextView viewBreathDurations = findViewById(R.id.modeTextView);
        viewBreathDurations.setTypeface(primaryTypeFace);
        viewBreathDurations.setTextColor(ColorManager.INSTANCE.changeAlphaOfColor(foregroundColor, 128 + 42));
    }
    private void setStyleOfFadingText() {
        TextView viewFadingText = findViewById(R.id.fadingText);
        viewFadingText.setTypeface(primaryLightTypeFace);
        viewFadingText.setTextColor(foregroundColor);
    }

    /**
     * Advances to the next caption once its start time is reached, cancels any running alpha
     * animation, then chooses by time: within 2 s after start it animates to alpha 1, within 2 s
     * before end it animates to 0, inside the window it sets 1, otherwise 0. For an entry 10–20:
     * at 10.5 a 1500 ms fade-in starts, at 15 alpha is 1, at 19 a 1000 ms fade-out starts, at 25
     * alpha is 0. At exactly 10.0 the strict test fails and alpha jumps to 1.
     */
    private void updateFadingText(float currentTimeSeconds) {


        if (lastAppearedFadingTextIndex + 1 < allFadingText.size()) {
            FadingText newFadingText = allFadingText.get(lastAppearedFadingTextIndex + 1);
            if (currentTimeSeconds >= newFadingText.mTimeStartSeconds) {
                lastAppearedFadingTextIndex += 1;
                // Load new text on view
                if (lastAppearedFadingTextIndex == 0) {
                    // The very first caption starts invisible so its fade-in rises from 0 rather
                    // than from the layout's alpha.
                    textViewFadingText.setAlpha(0F);
                }
                // If the newly reached entry has already ended, recurse to try the next one; e.g.
                // at 12 s with entries 0–5 and 6–9, two recursions pass both. The return keeps the
                // rest of this call from running a second time.
                if (currentTimeSeconds > newFadingText.mTimeEndSeconds) {
                    updateFadingText(currentTimeSeconds);
                    return;
                }
            }
        }

        if (fadingTextObjectAnimator != null) {
            try {
                // Cancelling leaves alpha where the animation stopped, so two animators never
                // drive the same property.
                fadingTextObjectAnimator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (lastAppearedFadingTextIndex < 0) {
            return;
        }
        FadingText fadingText = allFadingText.get(lastAppearedFadingTextIndex);
        textViewFadingText.setText(fadingText.mText);

        // Update alpha based on start-end times
        if (currentTimeSeconds > fadingText.mTimeStartSeconds && currentTimeSeconds < fadingText.mTimeStartSeconds + FADING_TEXT_FADE_IN_DURATION_SECONDS) {
            // While paused the fade windows start nothing, so the alpha the cancel left stays
            // frozen until the next tick after resume.
            if (!isPaused) {
                fadingTextObjectAnimator = ObjectAnimator.ofFloat(textViewFadingText, "alpha", 1F);

                float durationSeconds = ((fadingText.mTimeStartSeconds + FADING_TEXT_FADE_IN_DURATION_SECONDS) - currentTimeSeconds);
                long durationMillis = (long) (durationSeconds * 1000F);
                fadingTextObjectAnimator.setDuration(durationMillis);
                fadingTextObjectAnimator.start();
            }
        }
        else if (currentTimeSeconds < fadingText.mTimeEndSeconds && currentTimeSeconds > fadingText.mTimeEndSeconds - FADING_TEXT_FADE_OUT_DURATION_SECONDS) {
            if (!isPaused) {
                fadingTextObjectAnimator = ObjectAnimator.ofFloat(textViewFadingText, "alpha", 0F);

                float durationSeconds = (fadingText.mTimeEndSeconds - currentTimeSeconds);
                long durationMillis = (long) (durationSeconds * 1000F);
                fadingTextObjectAnimator.setDuration(durationMillis);
                fadingTextObjectAnimator.start();
            }
        }

        // Case in display-period, change alpha to 1
        // Case before or after, change alpha to 0
        else if (currentTimeSeconds >= fadingText.mTimeStartSeconds && currentTimeSeconds <= fadingText.mTimeEndSeconds) {
            textViewFadingText.setAlpha(1F);
        } else {
            textViewFadingText.setAlpha(0F);
        }



    }

    private void setUpCloseButton() {
        Drawable closeImg = AppCompatResources.getDrawable(BreathingGuideActivity.this,R.drawable.ic_round_close_24);
        ImageView imageView = findViewById(R.id.breathing_guide_close_button);
        imageView.setImageDrawable(closeImg);
        ImageViewExtKt.tintImage(imageView, foregroundColor);
        // Listener for close
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBreathingGuide();
            }
        });
    }

    /**
     * Re-posts itself every 1000 ms until removed by pause, removeTimers or completion. It is
     * posted only after the player is created, so getDuration has a player to read.
     */
    private Runnable timeRemainingRunnable = new Runnable() {

        @Override
        public void run() {

            int passedMillis = getPassedMillis();
            passedMillisFallback = passedMillis;

            float passedTimeSeconds = getPassedMillis() / 1000F;

            int remainingTime = mediaPlayer.getDuration() - passedMillis;
            int remainingTimeSeconds = remainingTime /  1000;

            updateFadingText(passedTimeSeconds);

            // Check if breath view needs to be removed
            if (removingGraphViewStarted == false && passedTimeSeconds >= endBreathViewAt) {
                if (isBreathingGuideViewAdded()) {
                    removingGraphViewStarted = true;
                    removeBreathingGuide(false);
                }
            }

            // Update remaining time
            String remainingTimeText = secondsToReadableFormat(remainingTimeSeconds);
            textViewRemainingTime.setText(remainingTimeText);

            timeRemainingHandler.postDelayed(timeRemainingRunnable, 1000);


            // Start breath view
            if (!isBreathingGuideViewAdded() && !removingGraphViewStarted && passedMillis > startBreathViewAt * 1000) {
                // The fragment is added once, on the first tick past startBreathViewAt, and not
                // again once its removal at endBreathViewAt has started.
                addBreathingGuideFragment();
            }

            // Runs on every tick so that, once the fragment exists, the next phase transition is
            // posted, including again after a resume has cleared the pending one.
            scheduleNextGraphTimingUpdate(passedMillis);

        }
    };

    /**
     * 0 before the audio starts; if the player call throws, the position saved by the last tick is
     * returned.
     */
    private int getPassedMillis() {
        try {
            if (mediaPlayer == null)
                return 0;
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return passedMillisFallback;
    }

    private float getPassedSeconds() {
        return getPassedMillis() / 1000F;
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the same teardown as the close button.
        super.onBackPressed();

        closeBreathingGuide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogManager.log("Activity lifecycle >  💀 BreathingGuideActivity.onDestroy");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  💀 BreathingGuideActivity.onDestroy");
        log("Lifecycle > onDestroy");

        // Skipped when onPause has already paused, which otherwise runs the same pause path to
        // stop the tick, the transition and fragment drawing.
        if (!isPaused) {
            isPaused = true;
            onPlayStateUpdated(imageViewPlayPause);
        }
        removeTimers();

        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogManager.log("invoke(delegateJSObject, didDisappear");
        // Sent on every destroy, in addition to any didClose or didFinish already sent.
        JSCoreBridge.getInstance().invoke(delegateJSObject, "didDisappear");
    }

    private void removeTimers() {
        try {
            timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
            startAudioHandler.removeCallbacks(startAudioRunnable);
            breathTransitionHandler.removeCallbacks(breathTransitionRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the audio, cancels all three handlers, removes the fragment at once without the
     * fade, tells the delegate didClose if it exists, and finishes.
     */
    private void closeBreathingGuide() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        removeTimers();

        if (breathGuideFragment != null) {
            removeBreathingGuide(true);
        }

        LogManager.log("invoke(delegateJSObject, didClose");
        if (delegateJSObject != null) {
            JSCoreBridge.getInstance().invoke(delegateJSObject, "didClose");
        }

        finish();
    }

    /**
     * Before the audio exists the start delay is posted again in full: with startAudioAt 5,
     * pausing at 3 s and resuming starts the audio 5 s after the resume. A finishing or destroyed
     * activity only releases the player. Otherwise the tick is posted at once so captions and the
     * pending transition are worked out again from the current position.
     */
    private void resumePlayback() {
        if (mediaPlayer == null) {
            startAudioHandler.removeCallbacks(startAudioRunnable);
            startAudioHandler.postDelayed(startAudioRunnable, (long) (startAudioAt * 1000));
            return;
        }

        if (isFinishing() || this.isDestroyed()) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            isPaused = false;
            timeRemainingHandler.post(timeRemainingRunnable);
            mediaPlayer.start();

            if (breathGuideFragment != null) {
                breathGuideFragment.resumeDrawing();
            }
        }
    }

    /**
     * Before the audio exists, only the pending start is cancelled. Otherwise the player is
     * paused, captions are settled at the paused position (with isPaused already true, no new
     * animation starts), and the transition flag and both callbacks are cleared so the next tick
     * reposts the transition from the resumed position.
     */
    private void pausePlayback() {
        if (mediaPlayer == null) {
            startAudioHandler.removeCallbacks(startAudioRunnable);
            return;
        }
        isPaused = true;
        try {
            // Exceptions from pause, for example on a player released by close, are swallowed so
            // the rest of the pause still runs.
            mediaPlayer.pause();
        } catch(Exception e) {

        }
        try {
            updateFadingText(getPassedSeconds());
        } catch (Exception e) {
            e.printStackTrace();
        }
        nextBreatingTransitionScheduled = false;
        breathTransitionHandler.removeCallbacks(breathTransitionRunnable);
        timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
        try {
            if (breathGuideFragment != null) {
                breathGuideFragment.pauseDrawing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPlayPauseButton() {
        updatePlayPauseImage(imageViewPlayPause);

        // Listener for play pause button
        imageViewPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is flipped before dispatching; onPlayStateUpdated reads it.
                isPaused = !isPaused;
                onPlayStateUpdated((ImageView) v);
            }
        });
    }

    /**
     * Dispatches on the wanted state, then redraws the icon: the play arrow while paused, the
     * pause symbol while playing.
     */
    private void onPlayStateUpdated(ImageView imageViewPlayPause) {
        if (isPaused) {
            pausePlayback();
        } else {
            resumePlayback();
        }
        updatePlayPauseImage(imageViewPlayPause);
    }

    private void updatePlayPauseImage(ImageView imageViewPlayPause) {
        try {
            Drawable pauseImg = isPaused ?
                    AppCompatResources.getDrawable(this, R.drawable.ic_round_play_arrow_24) :
                    AppCompatResources.getDrawable(this, R.drawable.ic_round_pause_24);
            imageViewPlayPause.setImageDrawable(pauseImg);
            ImageViewExtKt.tintImage(imageViewPlayPause, foregroundColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMuteUnMuteImage() {
        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.audioSwitch);
        boolean audioEnable = switchCompat.isChecked();

        ImageView imageViewPlayPause = findViewById(R.id.breath_guide_mute_image);
        Drawable pauseImg = audioEnable ?
                AppCompatResources.getDrawable(this, R.drawable.ic_round_volume_up_24) :
                AppCompatResources.getDrawable(this, R.drawable.ic_round_volume_off_24);
        imageViewPlayPause.setImageDrawable(pauseImg);
        ImageViewExtKt.tintImage(imageViewPlayPause, foregroundColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("Lifecycle > onPause, player.isPaused = " + isPaused);
        // Leaving the screen pauses playback; onResume does not resume it, so the user must tap
        // play again.
        if (!isPaused) {
            isPaused = true;
            onPlayStateUpdated(imageViewPlayPause);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("Lifecycle > onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("Lifecycle > onResume");
        // Screen flags are reapplied on every resume, not only in onCreate.
        updateScreenStyle();
    }

    // Player

    private Runnable breathTransitionRunnable = new Runnable() {

        @Override
        public void run() {

            // Moves to the next set of durations and pushes them with setupOnly false; clearing
            // the flag afterwards lets the next tick post the following transition.
            lastAppliedBreathingPhaseIndex++;
            log("lastAppliedBreathingPhaseIndex updated with new value = " + lastAppliedBreathingPhaseIndex + ", at passed time: " + getPassedSeconds() + " seconds");

            updateGraphTimings(false);

            nextBreatingTransitionScheduled = false;
        }
    };

    private Runnable startAudioRunnable = new Runnable() {

        @Override
        public void run() {
            // The audio file path is resolved under the assets directory; the player is created
            // only when startAudioAt has elapsed, not in onCreate.
            mediaPlayer = MediaPlayer.create(getApplicationContext(),
                    Uri.fromFile(
                            new File(FileUtils.resolve(
                                    FileUtils.assetsDirectory, audio)
                            )
                    )
            );
            mediaPlayer.start();

            // The first tick is posted at once so the label and captions update from position 0.
            timeRemainingHandler.post(timeRemainingRunnable);

            if (enableTestingMode) {
                mediaPlayer.seekTo(225 * 1000);
            }

            // On completion the tick is stopped, the player released and the delegate told
            // didFinish. Because mediaPlayer is not cleared, the reported seconds come from
            // getPassedMillis on a released player, which gives the last tick's position if that
            // call throws.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                	LogManager.log("mediaPlayer.setOnCompletionListener.onCompletion is called!");
                    timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
                    mediaPlayer.release();
                    dispatchDidFinishThenFinish();
                }
            });
        }
    };

    private void dispatchDidFinishThenFinish() {
        float passedSeconds = getPassedSeconds();
        LogManager.log("invoke(delegateJSObject, didFinish");
        JSCoreBridge.getInstance().invoke(delegateJSObject, "didFinish", Float.valueOf(passedSeconds));
        finish();
    }

    /**
     * Copies the four durations of the current index into the fragment and applies them; it does
     * nothing without a fragment, and relies on the scheduler's size check to keep the index
     * inside breathDurations.
     */
    private void updateGraphTimings(boolean setupOnly) {

        if (breathGuideFragment == null)
            return;

        float[] durationsF = breathDurations.get(lastAppliedBreathingPhaseIndex);

        breathGuideFragment.inTime = durationsF[BreathingPhase.IN];
        breathGuideFragment.inTimePause = durationsF[BreathingPhase.IN_HOLD];

        breathGuideFragment.outTime = durationsF[BreathingPhase.OUT];
        breathGuideFragment.outtimePause = durationsF[BreathingPhase.OUT_HOLD];

        breathGuideFragment.setTimings(setupOnly);
    }

    private void addBreathingGuideFragment() {

        // The field is set before scheduling, so isBreathingGuideViewAdded is true and index -1
        // becomes 0 with setupOnly true; the fragment transaction is committed afterwards and runs
        // asynchronously.
        breathGuideFragment = new BreathGuideFragment();
        scheduleNextGraphTimingUpdate(getPassedMillis());

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.dummy, breathGuideFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Trace with transitionTimes {60, 120} and three duration sets: the first call sets index 0;
     * at position 30500 ms the next posts a 29500 ms delay; the runnable sets index 1; the next
     * tick posts 120000 minus the position; at index 2, 2 + 1 >= 3 stops scheduling. A negative
     * delay, as after a jump past a time, makes the runnable due at once.
     */
    private void scheduleNextGraphTimingUpdate(int passedMillis) {

        if (!isBreathingGuideViewAdded())
            return;

        if (lastAppliedBreathingPhaseIndex == -1) {
            lastAppliedBreathingPhaseIndex = 0;
            log("lastAppliedBreathingPhaseIndex = " + lastAppliedBreathingPhaseIndex);
            updateGraphTimings(true);
            return;
        }

        // Each transition is scheduled only while breathDurations has an entry after the index and
        // the index is below the size of transitionTimes.
        if (lastAppliedBreathingPhaseIndex + 1 >= breathDurations.size()) {
            return;
        }

        if (lastAppliedBreathingPhaseIndex >= transitionTimes.size()) {
            return;
        }

        if (nextBreatingTransitionScheduled)
            return;

        int delayMillis = (int) ((transitionTimes.get(lastAppliedBreathingPhaseIndex) * 1000) - passedMillis);

        breathTransitionHandler.postDelayed(breathTransitionRunnable, delayMillis);
        log("lastAppliedBreathingPhaseIndex scheduled after " + delayMillis / 1000F + " seconds");
        nextBreatingTransitionScheduled = true;
    }

    /**
     * True as soon as the field is set, before the fragment transaction has actually executed.
     */
    private boolean isBreathingGuideViewAdded() {
        return breathGuideFragment != null;
    }

    // Enable testing

    private boolean enableTestingMode = false;

    // Utils

    private void log(String logText) {
        LogManager.log("BreathingGuideActivity > " + logText);
    }

    // Removing

    private void removeBreathingGuide(boolean immediate) {

        if (immediate) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(breathGuideFragment);
            transaction.commitAllowingStateLoss();

            breathGuideFragment = null;

        } else {

            breathGuideFragment.fadeOut();


            // Remove the view after fade out
            Handler handler = new Handler();
            Runnable removeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (breathGuideFragment == null)
                        return;
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(breathGuideFragment);
                    transaction.commitAllowingStateLoss();

                    breathGuideFragment = null;
                }
            };
            handler.postDelayed(removeRunnable, (long) (transitionDuration * 1000));
        }
    }

    /**
     * One caption with the seconds range in which it is shown.
     */
    static class FadingText {
        /** Start and End times for the text to be visible */
        private float mTimeStartSeconds;
        private float mTimeEndSeconds;

        /** Text to be displayed */
        private String mText;

        public FadingText(float timeStartSeconds, float timeEndSeconds, String text) {
            mTimeStartSeconds = timeStartSeconds;
            mTimeEndSeconds = timeEndSeconds;
            mText = text;
        }

        /**
         * @return a list of FadingText instances based on lines, each with format: `start - end : text`
         */
        public static List<FadingText> parse(List<String> lines) {
            List<FadingText> result = new ArrayList<>();
            for (String line: lines) {
                String text = line.split(":")[1].trim();

                String timeRangeText = line.split(":")[0];
                String[] timeRangeParts = timeRangeText.split("-");
                float startTimeSeconds = Float.parseFloat(timeRangeParts[0].trim());
                float endTimeSeconds = Float.parseFloat(timeRangeParts[1].trim());

                FadingText fadingText = new FadingText(startTimeSeconds, endTimeSeconds, text);
                result.add(fadingText);
            }

            return result;
        }
    }

    private void updateFadingTextOld(int mediaPlayerCurrentPosition) {}
}
