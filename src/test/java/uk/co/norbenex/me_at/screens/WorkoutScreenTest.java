/*
 * Runs a JS-defined WorkoutScreen under Robolectric's MediaPlayer shadow, advancing main-looper
 * time until didCompleteWorkout logs a call. The test records the titles shown along the way, the
 * second reported at completion, and the order in which sources reach the players. A second survey
 * with no intro video then checks the first cooldown's title and clock. The shadow's listeners are
 * static and set before the activity launches, so every player created in the test uses them.
 */
package uk.co.norbenex.me_at.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;

/** WorkoutScreen: warm-up, intro video, then countdown and exercise video per round, through MediaPlayer, to didCompleteWorkout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WorkoutScreenTest {
    @Test
    public void workoutRunsItsSequenceAndCompletes() throws Exception {
        // As on a device, a call in the wrong state reports an error instead of throwing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        List<DataSource> played = new ArrayList<>();
        // Records each source in the order it is set and reports every clip as 3000 ms long, with
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        Activity top = Launch.launch();
        Js.eval(Js.LIB + "SurveyHost.launchSurvey(survey('w', 'work', {}, {"
                + "work: function () { return makeScreen({driver: 'WorkoutScreen', name: 'work', rounds: 2, videoRepetitions: 1,"
                + "  videoSequence: ['v1', 'v2'], nextUpClipSequence: ['n1', 'n2'], descriptionClipSequence: ['d1', 'd2'],"
                + "  exerciseNames: ['Squat', 'Plank'], motivationalClips: ['m1'], countdownClip: 'beep', introVideo: 'intro',"
                + "  warmupCountdown: 2, cooldownTime: 2, motivationalTimestamp: 1, accentColor: '#ff8800',"
                + "  didCompleteWorkout: function () { calls.push('complete ' + this.proxy.getCurrentSecond()); }}); }}));");
        top = Launch.follow(top);

        // The host creates the video surface; the sequence starts with the warm-up countdown.
        SurfaceView video = top.findViewById(R.id.video);
        // The shadowed SurfaceView never creates a surface, so the test fires surfaceCreated on
        // each registered callback itself. The list is copied first so that a callback changing
        // the registrations cannot disturb the loop.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        TextView title = top.findViewById(R.id.videoTitleTextView);
        Set<String> titles = new LinkedHashSet<>();
        String progress = "";
        // Runs at most 600 steps of 100 ms, which is 60 s of looper time. The loop stops as soon
        // as the completion call appears. A LinkedHashSet keeps each title once, in the order it
        // was first seen. The snapshot is taken 1.5 s in.
        for (int i = 0; i < 600 && progress.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            titles.add(title.getText().toString());
            if (i == 15) {
                Launch.snap(top, "workout");
            }
            progress = Js.calls();
        }
        assertEquals("[Warmup, Squat, Plank]", titles.toString());
        // getCurrentSecond at the end: 10 s of countdowns, the intro's fixed 142 s, and the last clip's seconds.
        assertEquals("complete 163", progress);
        // Every player's sources in the order set: countdown sound, intro, then per exercise next-up clip,
        // description, motivation and video, twice round.
        StringBuilder sources = new StringBuilder();
        for (DataSource source : played) {
            for (String name : "beep intro m1 n1 n2 d1 d2 v1 v2".split(" ")) {
                // Each recorded source is compared with the DataSource each name would make as a
                // URI. A source matches at most one name, and unmatched sources are skipped, so
                // the order comes from `played` alone.
                if (source.equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(name)))) {
                    sources.append(name).append(' ');
                }
            }
        }
        assertEquals("beep m1 intro n1 d1 m1 v1 n2 d2 m1 v2 n1 d1 m1 v1 n2 d2 m1 v2 ", sources.toString());

        // introVideo null: no warm-up, the first cooldown at once; 75 s shows as 01:15.
        Js.eval("SurveyHost.launchSurvey(survey('w2', 'work', {}, {work: function () { return makeScreen({driver: 'WorkoutScreen',"
                + "  name: 'work', rounds: 1, videoRepetitions: 1, videoSequence: ['v1'], nextUpClipSequence: ['n1'],"
                + "  descriptionClipSequence: ['d1'], exerciseNames: ['Squat'], motivationalClips: ['m1'], countdownClip: 'beep',"
                + "  introVideo: null, warmupCountdown: 2, cooldownTime: 75, motivationalTimestamp: 1, accentColor: '#ff8800'}); }}));");
        top = Launch.follow(top);
        video = top.findViewById(R.id.video);
        // The new activity has its own SurfaceView, so its surface callbacks have to be fired
        // again.
        holder = ((ShadowSurfaceView) shadowOf(video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // A single 100 ms step is enough for the first cooldown to show, because there is no
        // warm-up or intro before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Squat 01:15", ((TextView) top.findViewById(R.id.videoTitleTextView)).getText() + " "
                + ((TextView) top.findViewById(R.id.cookDownCountDownTextView)).getText());
    }
}
