/*
 * Turns a notification interaction, described by string and boolean extras on the incoming intent,
 * into JavaScript events and activity navigation. It copies the extras into a JS object and
 * reports each non-audio-player interaction as "AlertReceivedNotification". It clears the
 * notification when an action button was tapped. For taps that should open the app, it also
 * reports "DidLaunchFromNotification" and brings an activity to the front.
 */
package uk.co.norbenex.me_at.broadcastreceivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.activities.AudioPlayerActivity;
import uk.co.norbenex.me_at.activities.MainActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.managers.UINotificationManager;

public class NotificationActionHandlerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogManager.log("Notification > ActionHandlerBroadcastReceiver.onReceive called!" );

        String id = intent.getStringExtra("id");
        String category = intent.getStringExtra("category");
        String action = intent.getStringExtra("action");
        // Every flag defaults to false when its extra is absent, so an intent carrying only an id
        // is treated as a plain receipt with no navigation.
        boolean tappedOnActionButton = intent.getBooleanExtra("tappedOnActionButton", false);
        boolean notificationDismissedByUser = intent.getBooleanExtra("notificationDismissedByUser", false);
        boolean notificationShouldOpenTheApp = intent.getBooleanExtra("notificationShouldOpenTheApp", false);
        boolean tappedOnNotificationItself = intent.getBooleanExtra("tappedOnNotificationItself", false);
        boolean audioPlayerNotification = intent.getBooleanExtra("audioPlayerNotification", false);

        // The same object is passed to both JS events; "dismissed" and "openedApp" are always set,
        // while category and action appear only when their extras are non-null.
        JSObject userInfoObject = new JSObject(JSCoreBridge.getInstance().context);
        userInfoObject.property("identifier", id);
        if (category != null) userInfoObject.property("category", category);
        if (action != null) userInfoObject.property("action", action);
        userInfoObject.property("dismissed", notificationDismissedByUser);
        userInfoObject.property("openedApp", notificationShouldOpenTheApp);

        if (!audioPlayerNotification)
            JSSurveyHost.instance.sendJSNotification(null, "AlertReceivedNotification", userInfoObject);

        if (tappedOnActionButton) {
            UINotificationManager.INSTANCE.cancelVisibleNotification(context, id);
        }

        if (tappedOnNotificationItself || notificationShouldOpenTheApp) {

            if (!audioPlayerNotification)
                JSSurveyHost.instance.sendJSNotification(null, "DidLaunchFromNotification", userInfoObject);

            Activity activity = JSSurveyHost.instance.getTopActivity();

            // The audio player is reordered to the front only if its last instance is still alive
            // and some top activity exists to start it from; otherwise an audio-player tap falls
            // through to the normal path below.
            if (audioPlayerNotification && AudioPlayerActivity.Companion.isLastInstanceOfAudioPlayerActivityNotDestroyed() && activity != null) {
                // Audio player:
                Intent intentWithFlags = new Intent(context, AudioPlayerActivity.class);
                intentWithFlags.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intentWithFlags);
                return;
            }

            if (activity != null) {
                 // Normal activity:
                Intent intentWithFlags = new Intent(context, activity.getClass());
                intentWithFlags.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intentWithFlags);
            }
            else {
                // Go to Main Activity as we don't know where to go to:
                Intent mainIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed because this start goes through the application instance
                // rather than an activity; CLEAR_TOP drops activities above an existing
                // MainActivity in that task.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                App.instance.startActivity(mainIntent);
            }
        }
    }
}
