/*
 * Exercises the JS-side audio player. A JS emitter with url, titles and callbacks is handed to
 * SurveyHost.createAudioPlayerWithJSV, which gives it a proxy whose methods drive an ExoPlayer.
 * The first play queues a service start whose intent carries playerUUID. The test builds that
 * service itself and uses the UUID to reach the same ExoPlayer through AudioPlayer. Assertions
 * then compare what JS reads through the proxy, the events pushed into calls and the ExoPlayer's
 * own volume.
 */
package uk.co.norbenex.me_at.addons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norbenex.me_at.addons.Addons.calls;
import static uk.co.norbenex.me_at.addons.Addons.js;

import android.app.Notification;
import android.content.Intent;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.audio.AudioPlayer;
import uk.co.norbenex.me_at.audio.AudioPlayerService;

/** SurveyHost.createAudioPlayerWithJSV: the player's proxy drives ExoPlayer, its events and the end reach JS, and its notification shows JS's title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerProxyTest {
    @Test
    public void proxyPlaysSeeksFadesAndReportsTheEnd() throws Exception {
        Launch.launch();
        String audio = Addons.wav("rain.wav", 600_000);
        js("var calls = []; var rain = makeEmitter({url: '" + audio + "', title: 'Night rain', albumTitle: 'Sleep sounds',"
                + " useBackgroundControls: true, configure: function () { calls.push('configure'); },"
                + " didFinishPlaying: function () { calls.push('didFinishPlaying'); }});"
                + "['play', 'pause', 'stop'].forEach(function (e) { rain.on(e, function () { calls.push(e); }); });"
                + "SurveyHost.createAudioPlayerWithJSV(rain); rain.proxy.play();");
        // The first play starts the foreground service; its notification shows what JS set.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, start).create().startCommand(0, 1).get();
        ExoPlayer player = AudioPlayer.getAudioPlayerOfUUID(start.getStringExtra("playerUUID")).getExoPlayer();
        // Waiting for either an error or playback means a load failure ends the wait at once
        // instead of running out the 20,000 limit.
        Addons.until("play", 20_000, () -> player.getPlayerError() != null || js("rain.proxy.isPlaying()").equals("true"));
        if (player.getPlayerError() != null) {
            // The error's cause goes into the message, so a failure shows why the track would not
            // play.
            throw new AssertionError("player error: " + player.getPlayerError().getCause(), player.getPlayerError());
        }
        // configure runs before the play event reaches JS.
        assertEquals("[\"configure\",\"play\"]", calls());
        // Durations are in seconds: the 600,000 ms WAV reads as 600.
        assertEquals("600", js("rain.proxy.duration()"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Night rain", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sleep sounds", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        js("rain.proxy.pause()");
        Launch.frames(100);
        assertEquals("[\"pause\"]", calls());
        assertEquals("false", js("rain.proxy.isPlaying()"));
        js("rain.proxy.setCurrentTime(150)");
        // Seeking to 150 of 600 s gives progress 150 / 600 = 0.25 and 600 − 150 = 450 s remaining.
        assertEquals("150 0.25 450", js("[rain.proxy.currentTime(), rain.proxy.progress(), rain.proxy.remainingTime()].join(' ')"));
        js("rain.proxy.skipBackward()");
        Launch.frames(16);
        // skipBackward moves back 30 s, so 150 becomes 120.
        assertEquals("120", js("rain.proxy.currentTime()"));

        // Volume is kept within 0..1; setVolumeOver fades to the target over the given seconds.
        js("rain.proxy.setVolume(1.4)");
        // 1.4 is held to the upper bound of 1.
        assertEquals(1f, player.getVolume(), 0f);
        js("rain.proxy.setVolumeOver(0.2, 1)");
        Launch.frames(500);
        // About halfway through the 1 s fade from 1 to 0.2, the volume is near 1 − 0.8 × 0.5 =
        // 0.6, hence the 0.1 tolerance.
        assertEquals(0.6f, player.getVolume(), 0.1f);
        Launch.frames(600);
        // Once the fade's time has passed, the volume sits exactly on the 0.2 target.
        assertEquals(0.2f, player.getVolume(), 0f);

        // Played to the end: didFinishPlaying, then stop.
        js("rain.proxy.setCurrentTime(599.5); rain.proxy.play()");
        Addons.until("the end", 30_000, () -> js("JSON.stringify(calls)").contains("stop"));
        // Only half a second was left, so the end soon follows the play. didFinishPlaying comes
        // before the stop event, and the earlier pause is gone because calls was already read.
        assertEquals("[\"play\",\"didFinishPlaying\",\"stop\"]", calls());
        // Play after the end plays the track again.
        js("rain.proxy.play()");
        // After stop, a new play starts the track again instead of staying at its end.
        Addons.until("replay", 20_000, () -> js("rain.proxy.isPlaying()").equals("true"));
    }
}
