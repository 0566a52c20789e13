/*
 * Starts the app from its launcher intent through Launch's helpers, checks the first survey text,
 * taps Next and checks the next text, saving a PNG of each screen under target/screens/.
 */
package uk.co.norbenex.me_at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.me_at.activities.SurveyActivity;

/** The launcher intent starts the app, the shipped bundle shows the home survey, and its button advances. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void launcherShowsHomeSurveyAndNextAdvances() throws Exception {
        // launch follows each started activity, so top is the last one opened.
        Activity top = Launch.launch();
        assertEquals(SurveyActivity.class, top.getClass());
        assertNotNull(Launch.findText(top.getWindow().getDecorView(), "Welcome to the app."));
        Launch.snap(top, "start-first");

        // follow runs the looper so the click's posted work finishes; its return value is ignored
        // and the check looks in the same window, so the second screen must appear within this
        // SurveyActivity.
        Launch.findText(top.getWindow().getDecorView(), "Next").performClick();
        Launch.follow(top);
        assertNotNull(Launch.findText(top.getWindow().getDecorView(), "Second screen"));
        Launch.snap(top, "start-second");
    }
}
