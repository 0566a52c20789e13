/*
 * Opens the fullscreen video player twice from JS and checks what JS hears through
 * SurveyHost.jsNotificationHandler. The first launch has autoPlay false, so it waits at position 0
 * until the player view's own play button is pressed. It then plays a 2 s clip to the end, after
 * which the activity finishes itself. The second launch has autoPlay true, so it plays a 600 s
 * file at once and is dismissed with back before it can end.
 */
package uk.co.norbenex.me_at.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static uk.co.norbenex.me_at.addons.Addons.calls;
import static uk.co.norbenex.me_at.addons.Addons.js;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.VideoPlayerActivity;

/** SurveyHost.playFullscreenVideoFromURL: the player waits for play unless autoPlay, plays to the end, and JS hears the end and the dismissal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoPlayerTest {
    @Test
    public void videoPlaysToTheEndOrIsDismissedAndJsHears() throws Exception {
        Launch.launch();
        String media = Addons.wav("clip.wav", 2000);
        // Only names starting with 'Video' are kept, so other host notifications do not disturb
        // the assertions.
        js("var calls = []; SurveyHost.jsNotificationHandler = function (name) { if (/^Video/.test(name)) calls.push(name); };"
                + "SurveyHost.playFullscreenVideoFromURL('" + media + "', {autoPlay: false});");
        ActivityController<VideoPlayerActivity> controller = Addons.open(VideoPlayerActivity.class);
        PlayerView view = controller.get().findViewById(R.id.video_view);
        Launch.frames(500);
        assertFalse(view.getPlayer().getPlayWhenReady());
        assertEquals(0, view.getPlayer().getCurrentPosition());
        Launch.snap(controller.get(), "video-player");
        // The player's own play button starts it; at the end the activity finishes.
        view.findViewById(R.id.exo_play).performClick();
        Addons.until("the end", 30_000, () -> controller.get().isFinishing());
        Addons.destroyIfFinishing(controller);
        // The end is reported before the dismissal that the finishing activity's destroy brings.
        assertEquals("[\"VideoDidFinishPlaying\",\"VideoDidDismiss\"]", calls());

        // With autoPlay it plays at once; back dismisses it.
        js("SurveyHost.playFullscreenVideoFromURL('" + Addons.wav("long.wav", 600_000) + "', {autoPlay: true})");
        ActivityController<VideoPlayerActivity> second = Addons.open(VideoPlayerActivity.class);
        PlayerView secondView = second.get().findViewById(R.id.video_view);
        // A position above 0 shows that playback began without any press.
        Addons.until("playback", 20_000, () -> secondView.getPlayer().getCurrentPosition() > 0);
        second.get().onBackPressed();
        Addons.destroyIfFinishing(second);
        // Dismissed before its end, the second video reports only VideoDidDismiss.
        assertEquals("[\"VideoDidDismiss\"]", calls());
    }
}
