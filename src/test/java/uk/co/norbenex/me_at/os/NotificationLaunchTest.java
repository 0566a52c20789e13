/*
 * Opens MainActivity cold with the extras of a notification tap and checks, through the JS log,
 * that nothing is sent at once and that both events then arrive in order with the same info.
 */
package uk.co.norbenex.me_at.os;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.MainActivity;

/** A notification tap that starts the app: MainActivity keeps it until the first survey is up, which then tells JS. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLaunchTest {
    /**
     * Only the two notification event kinds are kept, joined by newlines, so other script logging
     * can't disturb the comparisons; an empty string means neither has been logged.
     */
    static String events() {
        return ShadowLog.getLogsForTag("Javascript Log").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("AlertReceived") || msg.contains("DidLaunch")).collect(Collectors.joining("\n"));
    }

    @Test
    public void tapThatStartsTheAppReachesJsOnceSurveyIsUp() throws Exception {
        // The extras NotificationBroadcastReceiver puts in a notification's tap intent.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", "n1")
                .putExtra("category", "daily").putExtra("tappedOnNotificationItself", true)
                .putExtra("notificationShouldOpenTheApp", true).putExtra("notificationDismissedByUser", false)
                .putExtra("tappedOnActionButton", false);
        Launch.follow(Launch.open(tap));
        assertEquals("", events());
        // Two seconds of looper time let the delayed delivery run; no action key appears because
        // the tap was on the notification itself, and each logged line ends in a space.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String info = "{\"identifier\":\"n1\",\"category\":\"daily\",\"dismissed\":false,\"openedApp\":true} ";
        assertEquals("Native event: AlertReceivedNotification " + info + "\nNative event: DidLaunchFromNotification " + info,
                events());
    }
}
