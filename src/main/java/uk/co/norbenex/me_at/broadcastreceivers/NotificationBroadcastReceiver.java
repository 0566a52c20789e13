/*
 * Posts a scheduled notification when its broadcast arrives, then restores the app icon badge
 * count. onReceive holds a ten-second wake lock and builds the notification from the intent extras
 * via createNotification. It then removes the matching database row and posts the notification
 * tagged with its id. createNotification adds the title, body, sound, category action buttons, and
 * tap and dismiss intents; each intent targets MainActivity with an action unique to the
 * notification id. The badge update releases the wake lock and runs either inline or on the main
 * thread, depending on app state.
 */
package uk.co.norbenex.me_at.broadcastreceivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.MainActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.app.ResourcesKt;
import uk.co.norbenex.me_at.database.DBHelper;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.managers.UINotificationManager;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.SecurePreferences;
import uk.co.norbenex.me_at.utils.StringExtKt;

/**
 * Builds and posts a scheduled notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Bit flags matched against the numeric "options" of a category action; only the foreground
     * bit, value 4, is tested, in createNotification.
     */
    int FLAG_JS_NOTIFICATION_ACTION_OPTION_AUTHENTICATION_REQUIRED = 1 << 0;
    int FLAG_JS_NOTIFICATION_ACTION_OPTION_DESTRUCTIVE = 1 << 1;
    int FLAG_JS_NOTIFICATION_ACTION_OPTIONS_FOREGROUND = 1 << 2;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Check if we are in ciphertext mode:
        MiscUtils.encryptAppDBIfNotEncrypted();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The partial lock keeps the CPU running while the notification is built and posted;
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired and ON_AFTER_RELEASE keeps it on
        // briefly after release.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "psyt:NotificationScheduler");
        // The timeout frees the lock after ten seconds even if the badge runnable never reaches
        // its release call.
        wakeLock.acquire(10000);

        final Notification notification = createNotification(intent.getExtras());
        final String uuid = intent.getStringExtra("id");

        // Remove notification from db
        DBHelper db = DBHelper.getInstance(context);
        // This runs after createNotification, so an exception while building leaves the row in the
        // database.
        db.deleteNotificationWithUUID(uuid);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The uuid is the tag while the numeric id is shared, so notifications with different
        // uuids coexist, and firing the same uuid again replaces the visible one.
        manager.notify(uuid, UINotificationManager.UI_NOTIFICATION_ID, notification);

        // Re-apply the stored iconBadgeNumber
        final PowerManager.WakeLock finalWakeLock = wakeLock;
        Runnable myRunnable = () -> {
            SecurePreferences preferences = App.instance.getPreferences();
            String iconBadgeNumberString = preferences.getString("iconBadgeNumber");
            // A missing or empty stored value counts as zero; the parsed number is written back,
            // so an empty string becomes "0" in preferences.
            if (iconBadgeNumberString == null || iconBadgeNumberString.equals("")) iconBadgeNumberString = "0";
            Integer iconBadgeNumber = Integer.valueOf(iconBadgeNumberString);
            preferences.putString("iconBadgeNumber", String.valueOf(iconBadgeNumber));
            // The badge is only pushed to the JS host once it is initialized; otherwise only the
            // stored value is normalised.
            if (JSSurveyHost.instance.isInitialized() ) {
                JSSurveyHost.instance.setBadgeNumber(iconBadgeNumber, false);
            }
            if (finalWakeLock.isHeld()) finalWakeLock.release();
        };

        if (App.instance != null) {
            // Runs inline when the JS host is not initialized or the app is in the background;
            // when the app is foregrounded with an initialized host, the update is posted so it
            // runs on the main thread after onReceive returns.
            if (!JSSurveyHost.instance.isInitialized() || !App.instance.getAppIsForegrounded()) {
                myRunnable.run();
            } else {
                // If it is foregrounded, then execute on main thread...
                Handler mainHandler = App.instance.getMainHandler();
                mainHandler.post(myRunnable);
            }
        }
        else {
            myRunnable.run();
        }
    }


    /**
     * Create the notification with the given bundle content
     * @param content
     * @return Notification
     */
    private Notification createNotification(Bundle content) {

        Log.d("AlertManager", "Woke up from alarm, setting up alert...");

        // Builder and PendingIntent calls below use the application instance rather than the
        // receiver's context.
        Context context = App.instance;

        // Setup notification builder
        String channelId = ResourcesKt.getString(R.string.channel_default_id);
        // The builder is bound to the default channel id from resources; on Android O and later
        // that channel governs sound and importance.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // Mandatory
        final String id = content.getString("id");

        // Optional
        String title = content.getString("title");
        // An empty or absent title leaves the content title unset, while the body is always set,
        // and is also used as the expanded big text.
        if (StringExtKt.notNullAndNotEmpty(title)) builder.setContentTitle(title);

        final String body = content.getString("body");
        builder.setContentText(body);

        String soundName = content.getString("soundName");
        // Sound is only configured for a non-empty name, which also keeps null away from the
        // String switch in getNotificationSoundResId.
        if (StringExtKt.notNullAndNotEmpty(soundName)) setNotificationSound(context, builder, soundName);

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        // PRIORITY_MAX affects devices before Android O, where channels do not yet decide
        // importance; public visibility shows the full content on the lock screen.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        String categoryId = content.getString("category");

        if (StringExtKt.notNullAndNotEmpty(categoryId)) {
            App app = App.instance;
            // The category is looked up in stored preferences by id; each element of its "actions"
            // array becomes one button, in array order. An id with no stored category only logs
            // and adds no buttons.
            JSValue notificationCategoryJSValue = app.getPreferences().getNotificationCategory(categoryId);
            if (notificationCategoryJSValue != null) {
                JSObject notificationCategoryJSObject = notificationCategoryJSValue.toObject();
                JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
                JSBaseArray notificationCategoryActionsJSArray = jsCoreBridge.get(notificationCategoryJSObject, "actions").toJSArray();
                for (int i=0;i < notificationCategoryActionsJSArray.size();i++ ) {
                    JSObject notificationCategorySingleActionJSObject = ((JSValue) notificationCategoryActionsJSArray.get(i)).toObject();
                    String actionId = jsCoreBridge.getStringOrNull(notificationCategorySingleActionJSObject, "identifier");
                    String actionTitle = jsCoreBridge.getStringOrNull(notificationCategorySingleActionJSObject, "title");
                    // Options arrive as a JS number, read as a Float and truncated to int; absent
                    // or zero options leave the action as not opening the app. Example: 5 & 4 = 4,
                    // so it opens the app; 3 & 4 = 0, so it does not.
                    Float optionsFloat = jsCoreBridge.getFloatOrNull(notificationCategorySingleActionJSObject, "options");
                    boolean optionForeground = false;
                    if (optionsFloat != null) {
                        int options = optionsFloat.intValue();
                        if (options != 0) optionForeground = ( (options & FLAG_JS_NOTIFICATION_ACTION_OPTIONS_FOREGROUND) == FLAG_JS_NOTIFICATION_ACTION_OPTIONS_FOREGROUND );
                    }

                    // Add notification buttons; each action needs its own request code
                    // so that its PendingIntent is not replaced by the next action's
                    int actionRequestCode = UINotificationManager.NOTIFICATION_BUTTON_ACTION_PENDING_INTENT_REQUEST_CODE + (i * 10);
                    // Request codes run 203, 213, 223, … for actions 0, 1, 2, never colliding with
                    // tap (202) or dismiss (205). FLAG_UPDATE_CURRENT replaces the extras of an
                    // existing PendingIntent with the same code and action, and the action carries the
                    // notification id, so only a notification with the same id is updated.
                    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                    Intent intent = new Intent(context, MainActivity.class);
                    // The action string keeps each PendingIntent distinct per notification id even
                    // though request codes repeat across notifications, since PendingIntent
                    // matching compares actions but not extras.
                    intent.setAction("notification:" + id);
                    intent.putExtra("id", id);
                    intent.putExtra("category", categoryId);
                    intent.putExtra("action", actionId);
                    intent.putExtra("tappedOnActionButton", true);
                    intent.putExtra("notificationDismissedByUser", false);
                    // The extra names match those read by
                    // NotificationActionHandlerBroadcastReceiver; for a button, the foreground
                    // option alone decides whether the app is opened.
                    intent.putExtra("notificationShouldOpenTheApp", optionForeground);
                    intent.putExtra("tappedOnNotificationItself", false);
                    PendingIntent intentPendingIntent = PendingIntent.getActivity(context, actionRequestCode, intent, flags);
                    builder.addAction(0, actionTitle, intentPendingIntent);

                } // for

            }
            else LogManager.log("notificationCategoryJSValue is null for notificationCategoryId = " + categoryId);
        } // if categoryId ...

        // Intent for when the notification is 'dimissed' by the user:
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent onNotificationDismissIntent = new Intent(context, MainActivity.class);
        onNotificationDismissIntent.setAction("notification:" + id);
        onNotificationDismissIntent.putExtra("id", id);
        // categoryId may be null here, in which case the extra holds null and the handler leaves
        // category out of its JS object.
        onNotificationDismissIntent.putExtra("category", categoryId);
        // Only the dismissed flag is true, so the handler reports the event without any
        // navigation.
        onNotificationDismissIntent.putExtra("notificationDismissedByUser", true);
        onNotificationDismissIntent.putExtra("tappedOnActionButton", false);
        onNotificationDismissIntent.putExtra("notificationShouldOpenTheApp", false);
        onNotificationDismissIntent.putExtra("tappedOnNotificationItself", false);
        PendingIntent onNotificationDismissedByUserPendingIntent = PendingIntent.getActivity(context, UINotificationManager.NOTIFICATION_DELETE_PENDING_INTENT_REQUEST_CODE, onNotificationDismissIntent, flags);
        builder.setDeleteIntent(onNotificationDismissedByUserPendingIntent);

        // Intent for when the notification is tapped
        Intent onNotificationTapIntent = new Intent(context, MainActivity.class);
        onNotificationTapIntent.setAction("notification:" + id);
        onNotificationTapIntent.putExtra("id", id);
        onNotificationTapIntent.putExtra("category", categoryId);
        onNotificationTapIntent.putExtra("tappedOnNotificationItself", true);
        // A tap on the notification body always asks for the app to be opened, unlike action
        // buttons, which do so only with the foreground option.
        onNotificationTapIntent.putExtra("notificationShouldOpenTheApp", true);
        onNotificationTapIntent.putExtra("notificationDismissedByUser", false);
        onNotificationTapIntent.putExtra("tappedOnActionButton", false);
        PendingIntent onNotificationTapPendingIntent = PendingIntent.getActivity(context, UINotificationManager.NOTIFICATION_TAP_PENDING_INTENT_REQUEST_CODE, onNotificationTapIntent, flags);
        builder.setContentIntent(onNotificationTapPendingIntent);

        return builder.build();
    }

    private void setNotificationSound(Context context, NotificationCompat.Builder builder, String soundName) {
        // Before Android O the sound is set per notification as an android.resource URI built from
        // the package name and the raw resource id; on O and later it is left to the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int soundResId = getNotificationSoundResId(soundName);
            builder.setSound(Uri.parse( "android.resource://" + context.getPackageName() + "/" + soundResId ));
        }
        else {
            // From Android O on, the sound is taken from the notification channel
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } // else (if O or higher)


    }

    private static int getNotificationSoundResId(String soundName) {
        int soundResId = 0;
        // Unknown names fall to the default alongside "longbell" and map to R.raw.longbell, so the
        // initial 0 is never returned.
        switch (soundName) {
            case "affirmative":
                soundResId = R.raw.affirmative;
                break;
            case "aha":
                soundResId = R.raw.aha;
                break;
            case "crystalclear":
                soundResId = R.raw.crystalclear;
                break;
            case "dadida":
                soundResId = R.raw.dadida;
                break;
            case "doorbell":
                soundResId = R.raw.doorbell;
                break;
            case "doublebell":
                soundResId = R.raw.doublebell;
                break;
            case "peacefulchime":
                soundResId = R.raw.peacefulchime;
                break;
            case "settlein":
                soundResId = R.raw.settlein;
                break;
            case "spaceship":
                soundResId = R.raw.spaceship;
                break;
            case "triplechime":
                soundResId = R.raw.triplechime;
                break;
            case "yourang":
                soundResId = R.raw.yourang;
                break;
            case "longbell":
            default:
                soundResId = R.raw.longbell;
                break;
        } // switch
        return soundResId;
    }
}
