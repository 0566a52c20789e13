/*
 * Drives the audio-player add-on end to end from JavaScript. A JS recorder delegate launches it
 * with options, and the activity is opened through Addons.open. The test then checks the title,
 * countdown, play and pause, the foreground notification, skip intro, ring seeking, the finish
 * report and the fade exit. The ExoPlayer is fetched from ExoAudioPlayerManager by the activity's
 * main-track UUID, so assertions read the real player state. Delegate calls are read back through
 * calls(); the successive assertions show it holds only the calls made since its previous read.
 */
package uk.co.norbenex.me_at.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norbenex.me_at.addons.Addons.calls;
import static uk.co.norbenex.me_at.addons.Addons.js;

import android.app.Notification;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.AudioPlayerActivity;
import uk.co.norbenex.me_at.audio.AudioPlayerService;
import uk.co.norbenex.me_at.managers.ExoAudioPlayerManager;

/** The "audio-player" add-on: countdown, playback with its notification, pause, skip intro, the end and a close, told to JS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioPlayerAddonTest {
    @Test
    public void playerCountsDownPlaysAndTellsItsDelegate() throws Exception {
        Launch.launch();
        // A 600,000 ms WAV makes a 600 s track, and the didFinish report of 600 and the seek
        // targets below rest on that length.
        String audio = Addons.wav("practice.wav", 600_000);
        js(Addons.DELEGATE + "var player = recorder(['didClose', 'didDisappear', 'didFinish']);"
                + "SurveyHost.launchAddonWithOptionsAndJSDelegate('audio-player', {audioURL: '" + audio + "', title: 'Evening calm',"
                + " countdownSeconds: 1, accentColor: '#ff8800', transitionStyle: 'fade', introEndsAt: 450}, player);");
        ActivityController<AudioPlayerActivity> controller = Addons.open(AudioPlayerActivity.class);
        AudioPlayerActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.textViewTitle);
        TextView remaining = activity.findViewById(R.id.textViewRemainingTime);
        assertEquals("Evening calm", title.getText().toString());
        // The accent colour '#ff8800' comes back as opaque ARGB 0xffff8800, so the title takes its
        // colour from accentColor.
        assertEquals(0xffff8800, title.getCurrentTextColor());
        Launch.frames(400);
        // With countdownSeconds 1, the remaining-time label shows the countdown as '- 0:01' before
        // playback begins.
        assertEquals("- 0:01", remaining.getText().toString());
        Launch.snap(activity, "audio-player-countdown");

        // After the countdown the track plays; the button pauses it.
        ExoPlayer player = ExoAudioPlayerManager.INSTANCE.get(AudioPlayerActivity.UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY);
        // Playback starts only after the countdown, so this polls isPlaying with a 20,000 limit
        // instead of asserting at once.
        Addons.until("playback", 20_000, player::isPlaying);
        activity.findViewById(R.id.imageViewPlayPause).performClick();
        Launch.frames(100);
        // The pause clears playWhenReady and not just the playing state, so ExoPlayer stays paused
        // instead of resuming once ready.
        assertFalse(player.getPlayWhenReady());
        assertFalse(player.isPlaying());

        // The foreground service shows the track in a notification.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // Robolectric records the service start but does not run it, so the service is built from
        // that intent and taken through create and onStartCommand before its foreground
        // notification can be read.
        Launch.frames(100);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Evening calm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Skip intro jumps to its end; play goes on, and the button now offers the intro.
        activity.findViewById(R.id.textViewSkipIntro).performClick();
        // introEndsAt is in seconds: 450 becomes a position of 450,000 ms.
        assertEquals(450_000, player.getCurrentPosition());
        // 59.5 s left reads as a whole minute.
        player.seekTo(540_500);
        Launch.frames(600);
        // Unlike the countdown's '- 0:01', remaining play time carries a leading space in place of
        // the minus sign.
        assertEquals(" 1:00", remaining.getText().toString());
        activity.findViewById(R.id.imageViewPlayPause).performClick();
        Launch.frames(600);
        assertEquals("Play intro", ((TextView) activity.findViewById(R.id.textViewSkipIntro)).getText().toString());
        Launch.snap(activity, "audio-player-playing");

        // Dragging the ring to just before the top seeks near the end; the end fades the screen out and reports the
        // track's seconds, and the activity leaves with the fade transition.
        View ring = activity.findViewById(R.id.circularProgressBar);
        // The touch radius is half the ring's smaller side less 7 dp, which is 7 × 2.0 = 14 px at
        // xhdpi's density.
        double r = Math.min(ring.getWidth(), ring.getHeight()) / 2.0 - 7 * ring.getResources().getDisplayMetrics().density;
        // The point lies 0.5° anticlockwise of the top: x falls a little left of centre and y near
        // the top edge. If the ring maps angle clockwise from the top, 359.5/360 of 600 s is about
        // 599.2 s, which clears the 599,000 ms check.
        float x = (float) (ring.getWidth() / 2.0 - r * Math.sin(Math.toRadians(0.5))), y = (float) (ring.getHeight() / 2.0 - r * Math.cos(Math.toRadians(0.5)));
        long t = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(player.getCurrentPosition() > 599_000);
        // didFinish arrives asynchronously after the fade, so this polls the JS calls array until
        // it is non-empty, waiting up to 30,000.
        Addons.until("didFinish", 30_000, () -> !"[]".equals(js("JSON.stringify(calls)")));
        // The 600 is the track's length in seconds, not the position reached.
        assertEquals("[[\"didFinish\",600]]", calls());
        assertEquals(android.R.anim.fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        // Driving the finishing activity through its destroy is what sends didDisappear, so that
        // call is asserted only afterwards.
        Addons.destroyIfFinishing(controller);
        assertEquals("[[\"didDisappear\"]]", calls());

        // The close button reports didClose.
        js("SurveyHost.launchAddonWithOptionsAndJSDelegate('audio-player', {audioURL: '" + audio + "'}, player)");
        controller = Addons.open(AudioPlayerActivity.class);
        controller.get().findViewById(R.id.imageViewDismiss).performClick();
        Addons.destroyIfFinishing(controller);
        // didClose comes from the dismiss click and didDisappear from the destroy, in that order.
        assertEquals("[[\"didClose\"],[\"didDisappear\"]]", calls());

        // An unknown add-on name starts nothing and is logged.
        js("SurveyHost.launchAddonWithOptionsAndJSDelegate('sleep-timer', {}, player)");
        // settle lets the launch call run its course before the check that no activity was queued.
        Launch.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Addon not supported with name: sleep-timer")));
    }
}
