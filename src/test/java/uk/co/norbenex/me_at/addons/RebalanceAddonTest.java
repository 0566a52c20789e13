package uk.co.norbenex.me_at.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norbenex.me_at.addons.Addons.calls;
import static uk.co.norbenex.me_at.addons.Addons.js;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import uk.co.norbenex.AudioPlayerView;
import uk.co.norbenex.R;
import uk.co.norbenex.bodyawareness.BodyAwarenessFragment;
import uk.co.norbenex.bodyawareness.SensationType;
import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.RebalanceActivity;

/** The "rebalance-mindfulness" add-on steps from Begin to Ratings; the rating and the close reach the JS delegate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RebalanceAddonTest {
    @Test
    public void flowStepsToTheRatingsAndTellsItsDelegate() throws Exception {
        Launch.launch();
        // Every step's guide audio is res/raw/guide.wav, 3 s long (Robolectric's MediaPlayer plays what it is told about).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        js(Addons.DELEGATE + "var rebalance = recorder(['didClose', 'didDisappear', 'didFinishRebalanceWithRatingAndData']);"
                + "rebalance.userRatings = ['3', '5', '8', '2'];"
                + "SurveyHost.launchAddonWithOptionsAndJSDelegate('rebalance-mindfulness', {}, rebalance);");
        RebalanceActivity activity = Addons.open(RebalanceActivity.class).get();
        View decor = activity.getWindow().getDecorView();
        View steps = activity.findViewById(R.id.stepsView);
        Launch.frames(100);
        assertEquals(View.GONE, steps.getVisibility());
        Launch.snap(activity, "rebalance-begin");
        Launch.findText(decor, "Start").performClick();

        // The intro's text follows its audio; when the audio ends the flow moves on by itself.
        Launch.frames(500);
        assertEquals("IntroFragment", step(activity));
        assertEquals(View.VISIBLE, steps.getVisibility());
        TextView text = activity.findViewById(R.id.overlay_text_view);
        assertEquals("Welcome to Rebalance", text.getText().toString().trim());
        Launch.frames(1500);
        assertEquals("Listen, and follow the words on the screen", text.getText().toString().trim());
        Launch.snap(activity, "rebalance-intro");
        // Its player's pause holds the step; play lets it go on.
        View playPause = activity.findViewById(R.id.play_pause_button_image_button);
        tap(playPause, 1, 1);
        Launch.frames(1500);
        assertEquals("IntroFragment", step(activity));
        // Held for a tick, fast-forward moves the audio on 500 ms and rewind moves it back.
        MediaPlayer player = ((AudioPlayerView) activity.findViewById(R.id.audio_controls)).getMediaPlayer();
        int paused = player.getCurrentPosition();
        hold(activity.findViewById(R.id.fast_forward_image_button), 150);
        assertEquals(paused + 500, player.getCurrentPosition());
        hold(activity.findViewById(R.id.rewind_image_button), 150);
        assertEquals(paused, player.getCurrentPosition());
        tap(playPause, 1, 1);
        Launch.frames(1200);
        assertEquals("BreathGuideFragment", step(activity));
        // The action bar's back goes to the intro again; its Next goes forward.
        ArrayList<View> up = new ArrayList<>();
        decor.findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        Launch.frames(100);
        assertEquals("IntroFragment", step(activity));
        Launch.findText(decor, "Next").performClick();
        Launch.frames(100);

        // The breathing step draws frames on its surface while its audio plays, with the time left, then moves on.
        assertEquals("BreathGuideFragment", step(activity));
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.TRANSPARENT, surface.getWidth(), surface.getHeight());
        Launch.frames(1000);
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_remaining_text_view)).getText().toString());
        Launch.frames(2000);
        assertEquals("BodyScanFragment", step(activity));
        Launch.frames(3000);

        // Body awareness: a tap on the figure adds a sensation, and the type list sets its type.
        BodyAwarenessFragment bodyStep = (BodyAwarenessFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stepFragment);
        View body = activity.findViewById(R.id.body_view);
        tap(body, body.getWidth() / 2f, body.getHeight() / 2f);
        Launch.frames(400);
        ListView types = activity.findViewById(R.id.sensation_type_list_view);
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        Launch.frames(400);
        assertEquals(1, bodyStep.getSensationList().size());
        assertEquals(((SensationType) types.getAdapter().getItem(0)).key(), bodyStep.getSensationList().get(0).getType().key());
        Launch.snap(activity, "rebalance-body");
        Launch.findText(decor, "Next").performClick();
        Launch.frames(500);

        // Emotions: the dial turned to happy offers its tags; choosing one lets Next show.
        assertEquals("EmotionalAwarenessFragment", step(activity));
        View dial = activity.findViewById(R.id.circular);
        Launch.turnDial(dial, 100);
        Launch.frames(100);
        assertNull(Launch.findText(decor, "Next"));
        ((ViewGroup) activity.findViewById(R.id.tag_flow_layout)).getChildAt(0).performClick();
        Launch.frames(100);
        Launch.snap(activity, "rebalance-emotions");
        Launch.findText(decor, "Next").performClick();
        Launch.frames(500);
        assertEquals("AllowingFragment", step(activity));
        Launch.frames(3000);

        // Ratings: a rating goes to JS and the buttons show the delegate's userRatings; Done closes.
        assertEquals("RatingsFragment", step(activity));
        activity.findViewById(R.id.rateBetter).performClick();
        assertEquals("[[\"didFinishRebalanceWithRatingAndData\",3,\"{}\"]]", calls());
        assertEquals("3 5 8 2", ((TextView) activity.findViewById(R.id.rateWorse)).getText() + " "
                + ((TextView) activity.findViewById(R.id.rateSame)).getText() + " " + ((TextView) activity.findViewById(R.id.rateBetter)).getText()
                + " " + ((TextView) activity.findViewById(R.id.rateMuchBetter)).getText());
        Launch.frames(100);
        Launch.findText(decor, "Done").performClick();
        assertEquals("[[\"didClose\"],[\"didDisappear\"]]", calls());
    }

    private static String step(RebalanceActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.stepFragment).getClass().getSimpleName();
    }

    private static void hold(View view, long millis) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Launch.frames(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
