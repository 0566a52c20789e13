/*
 * Runs a timed meditation screen: after an optional on-screen countdown it either plays a guided
 * audio track held by AudioService, or times a solo session chosen with hour and minute pickers,
 * which ends with a clip. Two main-thread Handlers drive one-second ticks. The countdown runnable
 * hands over to preparePractice or prepareSoloPractice, and the time-remaining runnable then
 * updates the circular bar and the mm:ss text until elapsed seconds reach practiceDuration. The
 * seek bar, the play/pause box and the completion listeners all share currentSecond,
 * currentSecondFromDateTime and startDate. onFinish and onBackPressed stop both ticks and report
 * elapsed seconds to a JavaScript delegate through JSCoreBridge.
 */
package uk.co.norbenex.me_at.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.devadvance.circularseekbar.CircularSeekBar;

import java.util.ArrayList;
import java.util.Date;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.AudioService;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.utils.FileUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class AudioPlayerActivityOld extends AppCompatActivity {

    public static final int RESOURCE_CODE = 0;
    /**
     * Length of a mindful moment in minutes; the solo start button turns it into 120 seconds.
     */
    private static final int MINDFUL_MOMENT_DURATION = 2;
    private CircularSeekBar progressBar;
    private TextView progressTextView;
    private CheckBox playPauseCheckBox;
    private int countdownSeconds;
    /**
     * Start of the current solo timing segment; each attachProgressListener call resets it.
     */
    private Date startDate;
    private boolean seekBarTouched = false;
    private boolean isSoloPractice = false;
    private boolean isMindfulMoment = false;
    /**
     * Once set, the next queued tick removes itself, so an already posted runnable cannot keep the
     * loop alive.
     */
    private boolean hasExit = false;
    private boolean hasFinished = false;
    private String uriToPlay = "";
    /**
     * Total session length in seconds; every progress and remaining-time figure is computed
     * against it.
     */
    private int practiceDuration = 0;

    private Handler timeRemainingHandler = new Handler();
    private Runnable timeRemainingRunnable = new Runnable() {
        @Override
        public void run() {
            if (hasExit) {
                timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
                return;
            }
            // Guided mode reads elapsed seconds from the player; currentSecondFromDateTime stays 0
            // on this path.
            if (!isSoloPractice) {
                final MediaPlayer meditationMediaPlayer = AudioService.getInstance().meditationMediaPlayer;
                // Pausing removes the tick, so a tick that finds the player stopped treats the
                // track as over and forces the finishing branch below.
                if (!meditationMediaPlayer.isPlaying()) {
                    currentSecond = practiceDuration;
                } else {
                    try {
                        currentSecond = meditationMediaPlayer.getCurrentPosition() / 1000;
                    } catch (IllegalStateException e) {
                        currentSecond = practiceDuration;
                    }
                }
            }
            else
            {
                // Solo mode measures wall-clock time since startDate; seconds from earlier
                // segments were already folded into currentSecond.
                Date endDate = new Date();
                long diffMillis = endDate.getTime() - startDate.getTime();
                currentSecondFromDateTime = (int) (diffMillis / 1000);
            }

            if (currentSecond + currentSecondFromDateTime >= practiceDuration)
            {
                // The end clip has been playing muted since prepareSoloPractice; start and full
                // volume make it audible, and it releases itself on completion.
                if (isSoloPractice) {
                    AudioService.getInstance().meditationMediaPlayer.start();
                    AudioService.getInstance().meditationMediaPlayer.setVolume(1.0f, 1.0f);
                    AudioService.getInstance().meditationMediaPlayer.setOnCompletionListener(
                            new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.setOnCompletionListener(null);
                                    mp.release();
                                }
                            });
                }
                else
                {
                    // finished
                    AudioService.getInstance().meditationMediaPlayer.release();
                }
                onFinish();
            }
            else
            {
                // Reschedules first, so the next tick follows about one second later whatever the
                // view updates do.
                timeRemainingHandler.postDelayed(timeRemainingRunnable, 1000);
                // Progress runs 0..1000. Example: 300 of 900 seconds gives 33.3 percent, bar 333,
                // text "10:00".
                float percentRemaining = (currentSecond + currentSecondFromDateTime) * 100f / practiceDuration;

                progressTextView.setText(String.format("%02d:%02d", (practiceDuration - (currentSecond + currentSecondFromDateTime)) / 60, (practiceDuration - (currentSecond + currentSecondFromDateTime)) % 60));
                progressBar.setProgress((int) (percentRemaining * 10f));
            }

        }
    };

    private int countdownPassed = 0;
    private Handler countdownHandler = new Handler();
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs countdownSeconds + 1 ticks, ending on "-00:00" with a full bar. A zero
            // countdown still shows one tick before moving on.
            if (countdownPassed <= countdownSeconds)
            {
                progressTextView.setText(String.format("-%02d:%02d", (countdownSeconds - countdownPassed) / 60, (countdownSeconds - countdownPassed) % 60));
                // The countdownPassed > 0 test keeps the first tick at 0 without dividing by
                // countdownSeconds. Example: 2 of 5 gives 0.4, bar 400.
                float percentRemaining = countdownPassed > 0 ? (100f / countdownSeconds * countdownPassed) / 100f : 0;
                progressBar.setProgress((int) (percentRemaining * 1000f));
                countdownPassed += 1;
                countdownHandler.postDelayed(countDownRunnable, 1000);
            }
            else
            {
                // Resets so a later countdown starts again from zero.
                countdownPassed = 0;
                progressBar.setProgress(0);
                countdownHandler.removeCallbacks(countDownRunnable);
                if (isSoloPractice)
                    prepareSoloPractice();
                else
                    preparePractice();
            }
        }
    };
    private int currentSecond = 0;
    /**
     * Seconds in the current solo segment; onFinish zeroes it after folding, so onBackPressed's
     * second fold adds nothing.
     */
    private int currentSecondFromDateTime = 0;
    private JSObject delegate;

    CircularSeekBar.OnCircularSeekBarChangeListener circularSeekBarChangeListener = new CircularSeekBar.OnCircularSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
            if (seekBarTouched)
            {
                // Maps the 0..1000 bar back to seconds. Example: progress 500 on a 600-second
                // track gives 50 * 600 / 100 = 300.
                int sliderSecond = (int) ((progress / 10f) * practiceDuration / 100);
                int remainingSeconds = practiceDuration - sliderSecond;
                progressTextView.setText(String.format("%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
            }
        }

        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {
            seekBarTouched = false;

            int sliderSecond = (int) ((seekBar.getProgress() / 10f) * practiceDuration / 100);

            // seekTo on a released player throws IllegalStateException, which is swallowed and
            // leaves the tick stopped.
            try {
                AudioService.getInstance().meditationMediaPlayer.seekTo(sliderSecond * 1000);
                // An unchecked box means playing, so the tick restarts only if playback was
                // running.
                if (!playPauseCheckBox.isChecked())
                    attachProgressListener();
            }
            catch (IllegalStateException e) {}
        }

        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {
            // Stops the tick so it does not overwrite the dragged position while the user holds
            // the bar.
            timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
            seekBarTouched = true;
        }
    };

    /**
     * Adds the finished segment to currentSecond and restarts wall-clock timing. The posted tick
     * runs after the caller returns, so startPlayBack's start() comes first.
     */
    private void attachProgressListener() {
        startDate = new Date();
        currentSecond += currentSecondFromDateTime;
        timeRemainingHandler.post(timeRemainingRunnable);
    }

    View.OnClickListener playPauseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox checkBox = (CheckBox)view;
            // The box is checked while paused, so a click that leaves it unchecked resumes.
            if (!checkBox.isChecked())
            {
                attachProgressListener();
                AudioService.getInstance().meditationMediaPlayer.start();
            }
            else
            {
                AudioService.getInstance().meditationMediaPlayer.pause();
                timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Taken from a static field at creation; may be null, which onFinish checks.
        delegate = JSSurveyHost.addOnDelegate;

        setContentView(R.layout.audio_player_old_layout);

        Intent audioServiceIntent = new Intent(getApplicationContext(), AudioService.class);
        startService(audioServiceIntent);

        progressBar = findViewById(R.id.progressBar);
        progressTextView = findViewById(R.id.audioProgressTextView);
        playPauseCheckBox = findViewById(R.id.playPauseCheckBox);

        prepareBackground();

        // getExtras() must be non-null here and in the other readers of the launching Intent.
        countdownSeconds = getIntent().getExtras().getInt("countdownSeconds", 0);
        isSoloPractice = getIntent().getExtras().getBoolean("soloPractice");
        isMindfulMoment = getIntent().getExtras().getBoolean("isMindfulMoment");
        currentSecond = currentSecondFromDateTime = 0;

        if (isSoloPractice) {
            currentSecond = 0;
            prepareForSoloPractice();
        }
        else
        {
            // Overwritten from the player position on the first tick.
            currentSecond = -1;
            prepareForNormalPracite();
        }
    }

    private void prepareBackground() {

        String hexBackgroundColor = "#34A8F7";
        setSolidBackground(hexBackgroundColor);

    }

    private void prepareForNormalPracite() {
        uriToPlay = getIntent().getExtras().getString("uriToPlay");
        // The countdown starts here only when the autoPlay extra is true.
        if (getIntent().getExtras().getBoolean("autoPlay")) {
            startCountDown();
        }
    }

    private void prepareForSoloPractice() {
        // Mindful moments hide the pickers because their length is fixed.
        findViewById(R.id.durationPickersLayout).setVisibility(isMindfulMoment ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.soloStartButton).setVisibility(View.VISIBLE);

        NumberPicker nPicker = findViewById(R.id.hoursPicker);
        nPicker.setMinValue(0);
        nPicker.setMaxValue(23);
        nPicker.setValue(0);

        NumberPicker mPicker = findViewById(R.id.minutesPicker);
        mPicker.setMinValue(0);
        mPicker.setMaxValue(59);
        mPicker.setValue(15);

        progressTextView.setVisibility(View.GONE);
        findViewById(R.id.playPauseCheckBox).setVisibility(View.GONE);

        findViewById(R.id.soloStartButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: 1 hour 30 minutes gives 3600 + 1800 = 5400 seconds.
                if (!isMindfulMoment)
                    practiceDuration = nPicker.getValue() * 60 * 60 + mPicker.getValue() * 60;
                else
                    practiceDuration = MINDFUL_MOMENT_DURATION * 60;
                findViewById(R.id.durationPickersLayout).setVisibility(View.GONE);
                findViewById(R.id.soloStartButton).setVisibility(View.GONE);
                progressTextView.setVisibility(View.VISIBLE);

                startCountDown();
            }
        });
    }

    private void setSolidBackground(String hexColor) {
        // The literal "none" selects the theme's navigation bar color instead of parsing a hex
        // string.
        if (hexColor.equals("none"))
            findViewById(R.id.audioPlayerContainer).setBackgroundColor(Theme.sNavigationBarColor);
        else
            findViewById(R.id.audioPlayerContainer).setBackgroundColor(MiscUtils.colorFromString(hexColor));
    }

    /**
     * Builds a GradientDrawable whose colors follow the list order.
     */
    private void setGradientColor(ArrayList<String> gradientColor) {
        GradientDrawable gradient;
        gradient = new GradientDrawable();
        int index = 0;
        int[] colors = new int[gradientColor.size()];
        for (String color : gradientColor) {
            int colorSelected = MiscUtils.colorFromString(color);
            colors[index] = colorSelected;
            index += 1;
        }
        gradient.setColors(colors);
        findViewById(R.id.audioPlayerContainer).setBackground(gradient);
    }

    public void attachPlayPauseControl()
    {
        playPauseCheckBox.setOnClickListener(playPauseOnClickListener);

    }

    public void attachSeekControl()
    {
        progressBar.setOnSeekBarChangeListener(circularSeekBarChangeListener);
    }

    private void startCountDown() {

        countdownHandler.post(countDownRunnable);

    }

    private void preparePractice() {

        // The player must exist before its duration is read below.
        AudioService.getInstance().createMediaPlayer(uriToPlay);

        // Milliseconds are truncated to whole seconds, e.g. 125400 ms gives 125.
        practiceDuration = AudioService.getInstance().meditationMediaPlayer.getDuration() / 1000;

        // When the track ends, the announce clip plays again, releasing itself when done, and the
        // session finishes.
        AudioService.getInstance().meditationMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.setOnCompletionListener(null);
                AudioService.getInstance().meditationMediaPlayer.release();
                AudioService.getInstance().announcePlayer.start();
                AudioService.getInstance().announcePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.setOnCompletionListener(null);
                        AudioService.getInstance().announcePlayer.release();
                    }
                });
                // finished
                onFinish();
            }
        });

        attachSeekControl();

        String announceClip = getIntent().getExtras().getString("announceClip");

        AudioService.getInstance().createAnnouncePlayer(announceClip);
        AudioService.getInstance().announcePlayer.setVolume(1.0f, 1.0f);

        // The announce clip starts alongside the track, since startPlayBack starts the main player
        // right after.
        AudioService.getInstance().announcePlayer.start();

        startPlayBack();
    }

    private void prepareSoloPractice() {
        String endClip = getIntent().getExtras().getString("endClip");
        // Only the last path segment is kept and resolved against the assets directory.
        String[] endClipPathPieces = endClip.split("/");
        endClip = endClipPathPieces[endClipPathPieces.length - 1];

        endClip = FileUtils.resolve(FileUtils.assetsDirectory, endClip);

        AudioService.getInstance().createMediaPlayer(endClip);
        // Muted so the clip is already prepared and playing when the tick later raises its volume.
        AudioService.getInstance().meditationMediaPlayer.setVolume(0f, 0f);
        AudioService.getInstance().meditationMediaPlayer.start();

        startPlayBack();

    }

    private void onFinish() {
        // Both the tick and the completion listener can reach here; the flag makes the second call
        // a no-op.
        if (hasFinished)
            return;
        hasExit = true;
        hasFinished = true;
        findViewById(R.id.playPauseCheckBox).setVisibility(View.INVISIBLE);
        timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
        countdownHandler.removeCallbacks(countDownRunnable);
        // Folds the last solo segment and zeroes it so the fold in onBackPressed does not count it
        // twice.
        currentSecond += currentSecondFromDateTime;
        currentSecondFromDateTime = 0;
        if (delegate != null)
            JSCoreBridge.getInstance().invoke(delegate, "didFinish", currentSecond, false);
        // Reuses the back path to stop playback, notify the delegate and close the screen.
        onBackPressed();
    }

    private void startPlayBack() {
        attachProgressListener();
        AudioService.getInstance().meditationMediaPlayer.start();
        findViewById(R.id.playPauseCheckBox).setVisibility(View.VISIBLE);
        attachPlayPauseControl();
    }

    @Override
    public void onBackPressed() {
        // A finished solo session keeps the end clip playing until its own listener releases it.
        // Otherwise the player is stopped, and stop on an already released player throws
        // IllegalStateException, which is swallowed.
        if (AudioService.getInstance().meditationMediaPlayer != null && !(isSoloPractice && hasFinished)) {
            try {
                AudioService.getInstance().meditationMediaPlayer.stop();
                AudioService.getInstance().meditationMediaPlayer.release();
            }
            catch (IllegalStateException e) {}
        }

        timeRemainingHandler.removeCallbacks(timeRemainingRunnable);
        countdownHandler.removeCallbacks(countDownRunnable);
        hasExit = true;
        // Adds any unfolded solo seconds so the reported count covers the whole session.
        currentSecond += currentSecondFromDateTime;
        JSCoreBridge.getInstance().invoke(delegate, "didClose", currentSecond);

        JSCoreBridge.getInstance().invoke(delegate, "didDisappear", currentSecond);

        super.onBackPressed();
    }


}
