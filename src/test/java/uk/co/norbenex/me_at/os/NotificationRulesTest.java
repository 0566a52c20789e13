/*
 * Schedules notifications from JS and compares two views after each step: alarmIds, from the
 * alarms Robolectric's AlarmManager holds, and stored(), the userInfo list read back from JS. The
 * note helper sets userInfo to the identifier, so both views are comma-joined lists of the same
 * ids. Each step builds on the alarms and rows the previous ones left.
 */
package uk.co.norbenex.me_at.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.broadcastreceivers.NotificationActionHandlerBroadcastReceiver;

/**
 * The scheduling rules: no exact-alarm permission or a time in the past schedules no alarm (the row is still kept),
 * replace cancels the earlier ones, a boot reschedules the stored future ones and drops the past ones, an id that
 * isn't a string is skipped; NotificationActionHandlerBroadcastReceiver tells JS what its extras say.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    static String js(String script) {
        return NotificationsTest.js(script);
    }

    /**
     * Each alarm's saved intent action holds the notification id, as the assertions show; sorting
     * makes the order of scheduling irrelevant, and no alarms give an empty string.
     */
    static String alarmIds() {
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        ids.sort(null);
        return String.join(",", ids);
    }

    static void schedule(String notifications, boolean replace) {
        // The notifications text goes into a JS array literal as it is, so it must be
        // comma-separated JS expressions.
        js("SurveyHost.scheduleNotificationsReplacingPrevious([" + notifications + "], " + replace + ");");
    }

    @Test
    public void schedulingRulesBootAndActionReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launch.launch();
        js("var events = []; SurveyHost.jsNotificationHandler = function (n, u) { events.push(n + ' ' + JSON.stringify(u)); };"
                + "function note(id, inMs) { return {identifier: id, alertBody: 'b', soundName: '', userInfo: id, fireDateMsGMT: Date.now() + inMs}; }"
                + "function stored() { return SurveyHost.scheduledNotificationUserInfo().join(','); }");
        schedule("note('a', 60000)", true);
        assertEquals("", alarmIds()); // exact alarms not allowed by the user
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // replace false keeps 'a'; 'past' fell due a second ago, so of these two only 'b' gets an
        // alarm.
        schedule("note('b', 120000), note('past', -1000)", false);
        assertEquals("b", alarmIds());
        assertEquals("a,b,past", js("stored()"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Launch.settle();
        // The boot schedules 'a' now that exact alarms are allowed, and 'past' is dropped from
        // both views.
        assertEquals("a,b", alarmIds());
        assertEquals("a,b", js("stored()"));

        // 7 isn't a string, so it is skipped without stopping the removal of 'a'.
        js("SurveyHost.removeNotifications(['a', 7]);");
        assertEquals("b", alarmIds());
        assertEquals("b", js("stored()"));
        // replace true cancels 'b' and its row before 'c' is added.
        schedule("note('c', 60000)", true);
        assertEquals("c", alarmIds());
        assertEquals("c", js("stored()"));

        Intent handled = new Intent(app, NotificationActionHandlerBroadcastReceiver.class).putExtra("id", "c");
        app.sendBroadcast(new Intent(handled).putExtra("notificationDismissedByUser", true));
        Launch.settle();
        assertEquals("AlertReceivedNotification {\"identifier\":\"c\",\"dismissed\":true,\"openedApp\":false}", js("events.join('\\n')"));
        assertNull(shadowOf(app).getNextStartedActivity());
        js("events = [];");
        // This intent has no notificationShouldOpenTheApp extra, and openedApp stays false even
        // though the tap also starts SurveyActivity.
        app.sendBroadcast(new Intent(handled).putExtra("category", "daily").putExtra("tappedOnNotificationItself", true));
        Launch.settle();
        String info = "{\"identifier\":\"c\",\"category\":\"daily\",\"dismissed\":false,\"openedApp\":false}";
        assertEquals("AlertReceivedNotification " + info + "\nDidLaunchFromNotification " + info, js("events.join('\\n')"));
        assertEquals(SurveyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
