/*
 * Stops every unfinished activity of the launched app, then restarts the last one, reading the JS
 * events and SurveyHost.isInBackground after each move; after each step the main looper runs two
 * virtual seconds so that posted work is done before JS is read.
 */
package uk.co.norbenex.me_at.os;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import uk.co.norbenex.me_at.Launch;

/** The app going to the background and back tells JS (AppEnteredBackground, AppBecameActiveNotification). */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    @Test
    public void backgroundAndBackReachJs() throws Exception {
        Launch.launch();
        // Work left over from the launch gets to finish before the handler is set, so it adds
        // nothing to events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        NotificationsTest.js("var events = []; SurveyHost.jsNotificationHandler = function (n, u) { events.push(n); };");
        List<ActivityController<?>> started = new ArrayList<>();
        for (Activity activity : Launch.shown) {
            if (!activity.isFinishing()) {
                // The shadow's controller field holds the ActivityController that built the
                // activity, so the test can drive that activity's real lifecycle.
                started.add(ReflectionHelpers.getField(shadowOf(activity), "controller"));
            }
        }
        for (ActivityController<?> controller : started) {
            controller.pause().stop();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("AppEnteredBackground true", NotificationsTest.js("events.join() + ' ' + SurveyHost.isInBackground()"));

        // Resuming just the last activity in Launch.shown is enough for the app to count as active
        // again.
        started.get(started.size() - 1).restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("AppEnteredBackground,AppBecameActiveNotification false",
                NotificationsTest.js("events.join() + ' ' + SurveyHost.isInBackground()"));
    }
}
