package uk.co.norbenex.me_at.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.norbenex.me_at.addons.Addons.calls;
import static uk.co.norbenex.me_at.addons.Addons.js;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.BreathingGuideActivity;
import uk.co.norbenex.me_at.breathingguide.BreathGuideFragment;

/** The "breathing-guide" add-on: timed text and breath phases from the options, pause, mute, the end and a close, told to JS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BreathingGuideAddonTest {
    @Test
    public void guideFollowsItsOptionsAndTellsItsDelegate() throws Exception {
        Launch.launch();
        // The guide's audio lasts 10 s (Robolectric's MediaPlayer plays what it is told about).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String launch = "SurveyHost.launchAddonWithOptionsAndJSDelegate('breathing-guide', {standardTransitionDuration: 1,"
                + " fontPrimary: 'Roboto', fontPrimaryLight: 'Roboto-Light', startAudioAt: 0, transitionDuration: 1,"
                + " startBreathViewAt: 1, endBreathViewAt: 8, ballSize: 20, playButtonImage: '', pauseButtonImage: '',"
                + " closeButtonImage: '', muteButtonImage: '', backgroundColor: '#203040', foregroundColor: '#ffffff',"
                + " modeText: 'In 4, hold 2, out 6', audio: 'audio/breathe.wav', breathDurations: ['4, 2, 6', '3, 0, 3, 0'],"
                + " transitionTimes: ['5'], text: '0 - 4 : Breathe in slowly\\n4 - 9 : And out'}, guide);";
        // Display frames run only as time passes, so the text's fade-in does not take its 2 s at once when the guide opens.
        ShadowChoreographer.setPaused(true);
        js(Addons.DELEGATE + "var guide = recorder(['didClose', 'didDisappear', 'didFinish']);" + launch);
        ActivityController<BreathingGuideActivity> controller = Addons.open(BreathingGuideActivity.class);
        BreathingGuideActivity activity = controller.get();
        TextView remaining = activity.findViewById(R.id.breath_guide_time_remaining);
        Launch.frames(100);
        assertEquals("In 4, hold 2, out 6", ((TextView) activity.findViewById(R.id.modeTextView)).getText().toString());
        assertEquals("Breathe in slowly", ((TextView) activity.findViewById(R.id.fadingText)).getText().toString());

        // Past startBreathViewAt the breath view comes in with the first phase's durations.
        Launch.frames(2100);
        BreathGuideFragment breath = (BreathGuideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dummy);
        assertEquals(4f, breath.inTime, 0f);
        assertEquals(6f, breath.outTime, 0f);
        assertEquals("00:07", remaining.getText().toString());
        Launch.snap(activity, "breathing-guide");

        // Pause holds the time; mute silences the audio.
        activity.findViewById(R.id.breathing_play_pause).performClick();
        Launch.frames(3000);
        assertEquals("00:07", remaining.getText().toString());
        activity.findViewById(R.id.breathing_play_pause).performClick();
        activity.findViewById(R.id.audioSwitch).performClick();
        assertEquals(0f, players.get(0).getLeftVolume(), 0f);

        // At the transition time the next phase's durations apply; past endBreathViewAt the view fades out and goes.
        Launch.frames(4000);
        assertEquals(3f, breath.inTime, 0f);
        Addons.until("didFinish", 5000, () -> !"[]".equals(js("JSON.stringify(calls)")));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.dummy));
        assertEquals("[[\"didFinish\",10]]", calls());
        Addons.destroyIfFinishing(controller);
        assertEquals("[[\"didDisappear\"]]", calls());

        // The close button reports didClose.
        js(launch);
        controller = Addons.open(BreathingGuideActivity.class);
        controller.get().findViewById(R.id.breathing_guide_close_button).performClick();
        Addons.destroyIfFinishing(controller);
        assertEquals("[[\"didClose\"],[\"didDisappear\"]]", calls());

        // A transition time for the last phase too: that phase stays, and the guide plays to its end.
        js(launch.replace("['5']", "['5', '7']"));
        controller = Addons.open(BreathingGuideActivity.class);
        Addons.until("didFinish", 15_000, () -> !"[]".equals(js("JSON.stringify(calls)")));
        assertEquals("[[\"didFinish\",10]]", calls());
    }
}
