/*
 * Runs registerForNotifications three times, resetting the JS events between rounds: denied and
 * then cancelled through the started PermissionDelegateActivity, and finally with the permission
 * granted, where no activity starts. Last, the app's notification switch is turned off while the
 * permission is still held.
 */
package uk.co.norbenex.me_at.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.norbenex.me_at.Launch;

/**
 * registerForNotifications: without the permission PermissionDelegateActivity asks for POST_NOTIFICATIONS and
 * the answer reaches JS as alertsEnabled; with it, alertsEnabled comes at once. notificationsEnabled needs both
 * the permission and the app's notifications switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {
    @Test
    public void registerAsksThePermissionAndTellsJs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launch.launch();
        NotificationsTest.js("var events = []; SurveyHost.jsNotificationHandler = function (n, u) { events.push(n + ' ' + JSON.stringify(u)); };"
                + "SurveyHost.registerForNotifications();");
        // The started intent is turned into a live activity, which makes its permission request
        // while it is being created.
        Activity asking = Launch.open(shadowOf(app).getNextStartedActivity());
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(permission, shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        // Taking the system's intent off the queue leaves the next getNextStartedActivity call for
        // the app's own next start.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction()); // the OS's dialog
        // Robolectric shows no dialog, so the answer is delivered by hand with the request code
        // the activity used.
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, permission,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());
        assertEquals("alertsEnabled {\"notifications\":false} false",
                NotificationsTest.js("events.join() + ' ' + SurveyHost.notificationsEnabled()"));
        // A cancelled request brings empty arrays: the activity just closes, JS hears nothing.
        NotificationsTest.js("events = []; SurveyHost.registerForNotifications();");
        Activity cancelled = Launch.open(shadowOf(app).getNextStartedActivity());
        shadowOf(app).getNextStartedActivity(); // the OS's dialog
        // Android passes empty arrays when a request is interrupted, so there is no answer to
        // forward.
        cancelled.onRequestPermissionsResult(shadowOf(cancelled).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
        assertEquals("", NotificationsTest.js("events.join()"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationsTest.js("events = []; SurveyHost.registerForNotifications();");
        // Nothing is started when the permission is already held.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("alertsEnabled {\"notifications\":true} true",
                NotificationsTest.js("events.join() + ' ' + SurveyHost.notificationsEnabled()"));
        // Only the app's switch changes here; the granted permission stays, so the false below
        // comes from the switch alone.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("false", NotificationsTest.js("String(SurveyHost.notificationsEnabled())"));
    }
}
