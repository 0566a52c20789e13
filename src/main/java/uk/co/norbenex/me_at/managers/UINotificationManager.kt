/*
 * Schedules, reschedules and cancels the app's notifications through AlarmManager, and sets up the
 * default notification channel. scheduleNotification turns a stored JSON record into a broadcast
 * PendingIntent for NotificationBroadcastReceiver and sets an exact wake-up alarm at the record's
 * fire time. cancelScheduledNotificationWithId rebuilds a matching intent to cancel that alarm.
 * rescheduleNotifications walks the notifications stored in the database: it cancels each alarm
 * first, then sets the alarm again for records still in the future and deletes past records from
 * the database. The string constants are the JSON and intent-extra keys that these steps share.
 */
package uk.co.norbenex.me_at.managers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import java.util.Date

import org.json.JSONException
import org.json.JSONObject
import org.threeten.bp.OffsetDateTime

import uk.co.norbenex.me_at.R
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.broadcastreceivers.NotificationBroadcastReceiver
import uk.co.norbenex.me_at.database.DBHelper
import uk.co.norbenex.me_at.utils.MiscUtils

object UINotificationManager {
    /**
     * cancelVisibleNotification removes a shown notification by its string tag together with this
     * id, so a notification posted under any other id is not matched.
     */
    const val UI_NOTIFICATION_ID = 301
    /**
     * Every scheduled alarm uses this one request code; the alarms stay distinct because their
     * intents carry different actions.
     */
    const val SCHEDULE_UI_NOTIFICATION_PENDING_INTENT_REQUEST_CODE = 201
    const val NOTIFICATION_TAP_PENDING_INTENT_REQUEST_CODE = 202
    const val NOTIFICATION_BUTTON_ACTION_PENDING_INTENT_REQUEST_CODE = 203
    const val NOTIFICATION_DELETE_PENDING_INTENT_REQUEST_CODE = 205
    const val NOTIFICATION_ID = "id"
    const val NOTIFICATION_TITLE = "title"
    const val NOTIFICATION_BODY = "body"
    const val NOTIFICATION_SOUND_NAME = "soundName"
    const val NOTIFICATION_CATEGORY = "category"
    const val NOTIFICATION_USER_INFO = "userInfo"
    /**
     * JSON key for the fire time in epoch milliseconds, read by both scheduleNotification and
     * rescheduleNotifications.
     */
    const val NOTIFICATION_FIRE_DATE_MS_GMT = "triggerTimeGMTInMS"
    const val NOTIFICATION_SHOULD_OPEN_THE_APP = "notificationShouldOpenTheApp"
    const val NOTIFICATION_DISMISSED_BY_USER = "notificationDismissedByUser"
    const val NOTIFICATION_ACTION_ID = "action"
    const val NOTIFICATION_TAPPED_ON_NOTIFICATION_ITSELF =
        "tappedOnNotificationItself"
    const val NOTIFICATION_TAPPED_ON_ACTION_BUTTON = "tappedOnActionButton"
    const val NOTIFICATION_IS_AUDIO_PLAYER_NOTIFICATION = "audioPlayerNotification"

    fun createNotificationChannels(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26); on older versions this
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            val defaultChannel = NotificationChannel(
                context.resources.getString(R.string.channel_default_id),
                context.resources.getString(R.string.channel_default_title),
                NotificationManager.IMPORTANCE_HIGH
            )

            // Configure the notification channel.
            defaultChannel.enableLights(true)
            defaultChannel.enableVibration(true)
            defaultChannel.lightColor = Color.parseColor("#FF8000")
            notificationManager?.createNotificationChannel(defaultChannel)
        }
    }

    fun scheduleNotification(notificationJsonObject: JSONObject) {
        // A missing key makes getString or getLong throw JSONException, which is caught below, so
        // nothing is scheduled and the caller gets no error.
        try {
            val id = notificationJsonObject.getString(NOTIFICATION_ID)
            val title = notificationJsonObject.getString(NOTIFICATION_TITLE)
            val body = notificationJsonObject.getString(NOTIFICATION_BODY)
            val soundName = notificationJsonObject.getString(NOTIFICATION_SOUND_NAME)
            val category = notificationJsonObject.getString(NOTIFICATION_CATEGORY)
            val userInfo = notificationJsonObject.getString(NOTIFICATION_USER_INFO)
            val triggerTimeGMTInMS = notificationJsonObject.getLong(
                NOTIFICATION_FIRE_DATE_MS_GMT
            )
            val alarmReceiverIntent = Intent(
                App.instance,
                NotificationBroadcastReceiver::class.java
            )
            // The action is set to the notification id because PendingIntent matching compares the
            // action and the component but not the extras; with one shared request code, this
            // keeps each notification's alarm separate and lets cancelScheduledNotificationWithId
            // find it.
            alarmReceiverIntent.action = id
            alarmReceiverIntent.putExtra(NOTIFICATION_ID, id)
            alarmReceiverIntent.putExtra(NOTIFICATION_TITLE, title)
            alarmReceiverIntent.putExtra(NOTIFICATION_BODY, body)
            alarmReceiverIntent.putExtra(NOTIFICATION_SOUND_NAME, soundName)
            alarmReceiverIntent.putExtra(NOTIFICATION_CATEGORY, category)
            alarmReceiverIntent.putExtra(NOTIFICATION_USER_INFO, userInfo)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // scheduling the same id again carries the new title, body and other fields;
            // FLAG_IMMUTABLE fixes the intent against changes by whoever fires it.
            val pendingIntent = PendingIntent.getBroadcast(
                App.instance,
                SCHEDULE_UI_NOTIFICATION_PENDING_INTENT_REQUEST_CODE,
                alarmReceiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            OffsetDateTime.now().offset.totalSeconds
            val alarmManager = App.instance
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Fire times at or before now are skipped: a record due at 1000 ms when the clock
            // reads 1000 ms is not scheduled.
            if (triggerTimeGMTInMS <= Date().time) {
                LogManager.log("Ignoring scheduling a notification in the past!")
                return
            }
            // From Android 12 (API 31) exact alarms need a permission the user can withhold;
            // without it the notification is logged and reported but not scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) {
                    LogManager.log("Notification > canScheduleExactAlarms() is false, app can't schedule an exact alarm!")
                    CrashlyticsManager
                        .logMessage("Notification > canScheduleExactAlarms() is false, app can't schedule an exact alarm!")
                    return
                }
            }
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device, and the
            // AllowWhileIdle variant still fires while the device is in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTimeGMTInMS,
                pendingIntent
            )
            LogManager.log("Notification > Notification pending intent scheduled to the system, notificationId = $id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    fun rescheduleNotifications() {
        val application = App.instance
        MiscUtils.encryptAppDBIfNotEncrypted()
        val dbHelper = DBHelper.getInstance(
            application
                .applicationContext
        )
        // If scheduledNotifications is null, the method returns without cancelling or scheduling
        // anything.
        val notificationsArray = dbHelper.scheduledNotifications
            ?: return
        val size = notificationsArray.length()
        // A JSONException from a malformed record escapes through @Throws and stops the loop, so
        // later records are neither cancelled nor rescheduled.
        for (i in 0 until size) {
            val notificationJsonObject = notificationsArray.getJSONObject(i)
            val id = notificationJsonObject.getString(NOTIFICATION_ID)
            // Cancelling first means that a record deleted below as past leaves no alarm behind.
            cancelScheduledNotificationWithId(
                application,
                id
            )
            // Only strictly future records are scheduled again; any other record, such as one that
            // was due a second ago, is deleted from the database by its id.
            if (notificationJsonObject.getLong(
                    NOTIFICATION_FIRE_DATE_MS_GMT
                ) > System.currentTimeMillis()
            ) {
                scheduleNotification(notificationJsonObject)
            } else {
                dbHelper.deleteNotificationWithUUID(id)
            }
        }
    }

    private fun getNotificationSoundResId(soundName: String): Int {
        // Maps a sound name to its raw resource id; any name not listed gives 0.
        val soundResId: Int = when (soundName) {
            "longbell" -> R.raw.longbell
            "triplechime" -> R.raw.triplechime
            "dadida" -> R.raw.dadida
            "affirmative" -> R.raw.affirmative
            "yourang" -> R.raw.yourang
            "spaceship" -> R.raw.spaceship
            "aha" -> R.raw.aha
            "peacefulchime" -> R.raw.peacefulchime
            "doublebell" -> R.raw.doublebell
            "crystalclear" -> R.raw.crystalclear
            "doorbell" -> R.raw.doorbell
            "settlein" -> R.raw.settlein
            else -> 0
        }
        return soundResId
    }

    /**
     * If the context or the id is null, the method returns without cancelling anything.
     */
    fun cancelScheduledNotificationWithId(context: Context?, uuid: String?) {
        if (uuid == null) {
            return
        }
        if (context == null) {
            return
        }
        // The intent is rebuilt with the same component, action and request code as in
        // scheduleNotification, so it matches that alarm's PendingIntent; extras are not needed
        // for the match.
        val alarmReceiverIntent = Intent(
            App.instance,
            NotificationBroadcastReceiver::class.java
        )
        alarmReceiverIntent.action = uuid
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            SCHEDULE_UI_NOTIFICATION_PENDING_INTENT_REQUEST_CODE,
            alarmReceiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    fun cancelVisibleNotification(context: Context?, notificationId: String?) {
        if (notificationId == null) {
            return
        }
        if (context == null) {
            return
        }
        val notificationManager = NotificationManagerCompat.from(context)
        // Removes a notification already on screen, found by the id string as its tag plus
        // UI_NOTIFICATION_ID; an alarm that is scheduled but has not fired yet stays in place.
        notificationManager.cancel(notificationId, UI_NOTIFICATION_ID)
    }
}
