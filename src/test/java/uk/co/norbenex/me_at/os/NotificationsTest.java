/*
 * Follows one notification from JS scheduling through its alarm and posting to its tap, action and
 * delete intents, checking what JS hears at each step. The events array set up first collects
 * every event, and the test clears it between steps so each assertion sees only the latest. The
 * order matters: the intents only exist once the alarm has fired, and the last step reopens the
 * first notification's tap after a second one is posted. The js helper here is also what the
 * package's other tests call.
 */
package uk.co.norbenex.me_at.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.MainActivity;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/**
 * JS schedules a notification with a category; the alarm fires, the receiver posts it; its tap, an action button and
 * its dismissal reach MainActivity, which tells JS.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * String.valueOf gives the text null for a null result, which a script that threw returns,
     * instead of failing; other results use the JS value's own string form.
     */
    static String js(String script) {
        return String.valueOf(JSCoreBridge.getInstance().eval(script));
    }

    @Test
    public void scheduledNotificationIsPostedAndItsTapsReachJs() throws Exception {
        // Without this the scheduling call sets no alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Launch.launch();
        MainActivity main = (MainActivity) Launch.shown.get(0);
        // A known stored badge count, checked through SurveyHost.iconBadgeNumber once the
        // notification is posted.
        App.instance.getPreferences().putString("iconBadgeNumber", "3");
        js("var events = []; SurveyHost.jsNotificationHandler = function (n, u) { events.push(n + ' ' + JSON.stringify(u)); };"
                + "SurveyHost.setNotificationCategories([{identifier: 'daily', actions: [{identifier: 'done', title: 'Done', options: 4},"
                + " {identifier: 'later', title: 'Later', options: 0}]}]);"
                + "var at = Date.now() + 60000;"
                + "SurveyHost.scheduleNotificationsReplacingPrevious([{identifier: 'n1', title: 'Time', alertBody: 'Breathe',"
                + " soundName: 'aha', category: 'daily', userInfo: {day: 1}, fireDateMsGMT: at}], true);");
        ShadowAlarmManager alarms = shadowOf(App.instance.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time equals the fireDateMsGMT JS passed; both are compared as text, since
        // the JS integer prints without a fraction.
        assertEquals(js("String(at)"), String.valueOf(alarm.triggerAtTime));
        assertEquals("[{\"day\":1}]", js("JSON.stringify(SurveyHost.scheduledNotificationUserInfo())"));

        alarms.fireAlarm(alarm);
        Launch.settle();
        ShadowNotificationManager notifications = shadowOf(App.instance.getSystemService(NotificationManager.class));
        // The posted notification is found by its identifier as tag together with id 301.
        Notification shown = notifications.getNotification("n1", 301);
        assertEquals("Time", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Breathe", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, shown.actions.length);
        assertEquals("Done", shown.actions[0].title);
        assertEquals("Later", shown.actions[1].title);
        // Once posted, the notification's userInfo is gone from the scheduled list.
        assertEquals("[]", js("JSON.stringify(SurveyHost.scheduledNotificationUserInfo())"));
        assertEquals("3", js("SurveyHost.iconBadgeNumber"));

        // A tap while the app runs: MainActivity (singleTask) gets it as a new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(shown.contentIntent).getSavedIntent());
        // The tap comes through main's new-intent path, and both events carry the same info with
        // openedApp true.
        String tapInfo = "{\"identifier\":\"n1\",\"category\":\"daily\",\"dismissed\":false,\"openedApp\":true}";
        assertEquals("AlertReceivedNotification " + tapInfo + "\nDidLaunchFromNotification " + tapInfo, js("events.join('\\n')"));
        // MainActivity hands over to SurveyActivity and finishes.
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The action button that opens the app: a new MainActivity, the notification is taken away.
        js("events = [];");
        // The action's intent starts a fresh MainActivity; opening it also removes the posted
        // notification, and the events add the action's identifier.
        Activity second = Launch.open(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, notifications.size());
        String actionInfo = "{\"identifier\":\"n1\",\"category\":\"daily\",\"action\":\"done\",\"dismissed\":false,\"openedApp\":true}";
        assertEquals("AlertReceivedNotification " + actionInfo + "\nDidLaunchFromNotification " + actionInfo, js("events.join('\\n')"));
        assertTrue(second.isFinishing());

        // A dismissal reaches MainActivity too, which tells JS nothing.
        js("events = [];");
        // The delete intent reaches MainActivity like the others but produces no event.
        Launch.open(shadowOf(shown.deleteIntent).getSavedIntent());
        assertEquals("", js("events.join('\\n')"));

        // A newer notification with another id leaves the older one's tap its own: JS gets n1.
        js("SurveyHost.scheduleNotificationsReplacingPrevious([{identifier: 'n2', title: 'Again', alertBody: 'Again', category: 'daily', userInfo: {}, fireDateMsGMT: at}], true);");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Launch.settle();
        // The first notification's tap is reopened after n2 is posted; its intent still names n1.
        Launch.open(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("AlertReceivedNotification " + tapInfo, js("events[0]"));
    }
}
