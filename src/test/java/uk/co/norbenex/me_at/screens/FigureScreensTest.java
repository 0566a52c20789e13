/*
 * Builds a two-screen survey in JS, a sensations figure followed by an emotions dial, and checks
 * that touches on the Android views reach the JS callbacks and that the data JS reads back matches
 * the views. Native graphics and a fixed 360x640dp xhdpi screen give the figure a real size, so
 * the tap positions worked out from that size land in fixed places. Callbacks push into the calls
 * array from Js.LIB, and each Js.calls() reads and clears it, so each check sees only what
 * happened since the one before.
 */
package uk.co.norbenex.me_at.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.R;
import uk.co.norbenex.bodyawareness.BodyAwarenessFragment;
import uk.co.norbenex.bodyawareness.Sensation;
import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.SurveyActivity;

/** SensationsFigureScreen (sensations on the body figure) and EmotionsFigureScreen (the face dial and its tags). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FigureScreensTest {
    @Test
    public void sensationsAndEmotionsAreAddedOnTheFiguresAndReportedToJs() throws Exception {
        Activity top = Launch.launch();
        // The next map sends body on to feel; keys, colours and names for the figure all come from
        // the JS callbacks (red for warm, blue otherwise, names upper-cased), and each
        // did-callback records into calls.
        Js.eval(Js.LIB + "SurveyHost.launchSurvey(survey('f', 'body', {body: 'feel'}, {"
                + "body: function () { return makeScreen({driver: 'SensationsFigureScreen', name: 'body', gender: 'female',"
                + "  canAddSensation: true, sensationKeysForBodyPart: function () { return 'warm,tense'; },"
                + "  sensationColourForKey: function (k) { return k == 'warm' ? '#ff0000' : '#0000ff'; },"
                + "  sensationNameForKey: function (k) { return k.toUpperCase(); },"
                + "  didAddSensation: function () { calls.push('added'); }}); },"
                + "feel: function () { return makeScreen({driver: 'EmotionsFigureScreen', name: 'feel', canAddEmotion: true,"
                + "  toggleTags: false, moodsData: null,"
                + "  didAddEmotion: function () { calls.push('add ' + this.proxy.emotionsData().join()); },"
                + "  didDeleteEmotion: function () { calls.push('delete ' + this.proxy.emotionsData().join()); }}); }}));");
        // top becomes the activity follow returns, and it is cast to SurveyActivity so its top
        // screen can be reached.
        top = Launch.follow(top);
        SurveyActivity survey = (SurveyActivity) top;

        // A tap on the figure adds a sensation of the last type JS offers; JS hears of it and reads it back.
        View body = top.findViewById(R.id.body_view);
        // The tap is at the centre of the body view, half its width and half its height.
        tap(body, body.getWidth() / 2f, body.getHeight() / 2f);
        Launch.snap(top, "sensations");
        assertEquals("added", Js.calls());
        // The list is taken once from the top screen's first child fragment; the size check after
        // the head tap reads this same reference.
        List<Sensation> sensations = ((BodyAwarenessFragment) survey.mTopScreen.getChildFragmentManager().getFragments().get(0)).getSensationList();
        assertEquals(1, sensations.size());
        Sensation added = sensations.get(0);
        // sensationData parses the first entry JS sees, so its key and position must equal those
        // of the Java Sensation.
        assertEquals("tense " + added.getImageX() + " " + added.getImageY(), sensationData());
        // The type list shows JS's names; picking one changes the sensation.
        ListView types = top.findViewById(R.id.sensation_type_list_view);
        // One row per key in 'warm,tense'; row 0 is warm and shows its upper-cased name.
        assertEquals(2, types.getAdapter().getCount());
        View warm = types.getAdapter().getView(0, null, types);
        assertNotNull(Launch.findText(warm, "WARM"));
        // Picking row 0 changes the key to warm; the position stays the same.
        types.performItemClick(warm, 0, 0);
        Launch.settle();
        assertEquals("warm " + added.getImageX() + " " + added.getImageY(), sensationData());
        // JS can refuse new sensations: a tap on the head then adds none.
        Js.eval("SurveyHost.visibleScreen().canAddSensation = false");
        // The offset upward is 38 units, where a unit is the smaller of width/48 and height/96, so
        // it follows the figure's size.
        tap(body, body.getWidth() / 2f, body.getHeight() / 2f - Math.min(body.getWidth() / 48f, body.getHeight() / 96f) * 38);
        assertEquals(1, sensations.size());
        // An empty result means didAddSensation did not run at all.
        assertEquals("", Js.calls());

        // The emotions screen: turning the dial to happy offers its tags; a tag is added and deleted.
        Js.eval("SurveyHost.visibleScreen().proxy.advance()");
        Launch.settle();
        assertEquals("feel", Js.eval("SurveyHost.visibleScreen().name"));
        View dial = top.findViewById(R.id.circular);
        // 100 degrees lands in the happy part of the dial, whose tags include joyful.
        Launch.turnDial(dial, 100);
        Launch.settle();
        Launch.snap(top, "emotions");
        View joyful = Launch.findText(top.getWindow().getDecorView(), "joyful");
        // The first click adds joyful, so emotionsData holds it when didAddEmotion runs; the
        // second removes it, so didDeleteEmotion joins an empty list, giving "delete " with a
        // trailing space.
        joyful.performClick();
        assertEquals("add joyful", Js.calls());
        joyful.performClick();
        assertEquals("delete ", Js.calls());
        Js.eval("SurveyHost.visibleScreen().canAddEmotion = false");
        // With canAddEmotion false, clicking happy runs no callback; "length + ''" turns the count
        // into the string "0".
        Launch.findText(top.getWindow().getDecorView(), "happy").performClick();
        assertEquals("", Js.calls());
        assertEquals("0", Js.eval("SurveyHost.visibleScreen().proxy.emotionsData().length + ''"));
        // Turned into the last quarter, to 300 degrees, the dial offers angry's tags.
        Launch.turnDial(dial, 300);
        Launch.settle();
        assertNotNull(Launch.findText(top.getWindow().getDecorView(), "hostile"));
    }

    /**
     * Reads only the first sensation, a JSON string, and joins its key and position with spaces to
     * match the text built from the Java object.
     */
    private static String sensationData() {
        return Js.eval("var d = JSON.parse(SurveyHost.visibleScreen().proxy.sensationsData()[0]);"
                + "d.sensation + ' ' + d.position.x + ' ' + d.position.y");
    }

    /**
     * A down and an up at the same point, 50 ms apart, make a tap; Launch.settle runs before the
     * caller checks.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launch.settle();
    }
}
