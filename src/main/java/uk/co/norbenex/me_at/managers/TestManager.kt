/*
 * Exercises the app's JavaScript-bridge and media features with fixed test values: it plays a
 * remote video fullscreen, asks for a remote file's size, starts the audio service, plays an audio
 * URL, registers notification categories, schedules a notification and turns a Gson map into a
 * JSObject. Most payloads are JSObject or JSArray values built in the one JSCoreBridge context and
 * handed to JSSurveyHost or JSDownloadManager. The only shared state is audioPlayer, so
 * initAudioPlayer must run before starAudioPlayer. showNotification registers the categories
 * itself before scheduling, because its payload names one of them.
 */
package uk.co.norbenex.me_at.managers

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson

import java.util.UUID

import org.liquidplayer.webkit.javascriptcore.JSArray
import org.liquidplayer.webkit.javascriptcore.JSObject
import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultCallback
import uk.co.norbenex.me_at.audio.AudioPlayer
import uk.co.norbenex.me_at.audio.AudioPlayerService
import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.javascript.JSDownloadManager
import uk.co.norbenex.me_at.javascript.JSSurveyHost

object TestManager {
    /**
     * Blocks the calling thread for 3000 ms; an interrupt ends the wait early and is only printed,
     * not rethrown.
     */
    fun sleep3Sec() {
        try {
            Thread.sleep(3000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun showVideoActivity(activity: Activity) {
        // The callback id is an empty JSObject with no properties, created in the shared
        // JSCoreBridge context.
        val jsCallbackId = JSObject(JSCoreBridge.getInstance().context)
        JSSurveyHost.instance.playFullscreenVideoFromURL(
            activity,
            "https://cdn.example/Minis/ScienceOfExercise/Brain.mp4",
            jsCallbackId
        )
    }

    fun getFileSizeWithCallback() {
        // The size arrives later as a Double through the callback; both outcomes are only logged,
        // so nothing is returned to the caller.
        JSDownloadManager.instance.getFileSizeWithCallback(
            "https://cdn.example/Tools/hiit.zip",
            object : ResultCallback<Double> {
                override fun onSuccess(success: Result.Success<Double>) {
                    LogManager.log("DownloadManager > getFileSizeWithCallback and the result  = " + success.data)
                }

                override fun onError(error: Result.Error) {
                    LogManager.log("DownloadManager > getFileSizeWithCallback and the error  = $error")
                }
            })
    }


    fun startForegroundServiceOfAudioPlayer(context: Context) {

        // ExoPlayer's Util calls startForegroundService on Android 8.0 and later and startService
        // below that; on the newer path the platform requires the service to call startForeground
        // soon after it starts.
        Util.startForegroundService(
            context,
            Intent(
                context,
                AudioPlayerService::class.java
            )
        )

    }

    /**
     * Stays null until initAudioPlayer runs, and each init call replaces the previous player.
     */
    var audioPlayer: AudioPlayer? = null

    fun initAudioPlayer() {
        val payload = JSObject(JSCoreBridge.getInstance().context)
        payload.property(
            "url",
            "https://cdn.example/GriefWorks/Wisdoms/Session1.m4a"
        )
        audioPlayer = AudioPlayer(
            App.instance,
            payload
        )
    }

    /**
     * The safe call does nothing if initAudioPlayer has not run yet.
     */
    fun starAudioPlayer() {
        audioPlayer?.play()
    }


    fun setNotificationCategories() {
        // Init JSContext
        val jsContext = JSCoreBridge.getInstance().context

        // Notification Categories Parent Array object
        val notificationCategoriesArray = JSArray(jsContext, JSValue::class.java)
        // Two passes build two categories: i = 0 gives "me_at.daily_reminder" and i = 1 gives
        // "me_at.daily_reminder_1".
        for (i in 0..1) {
            val category = JSObject(jsContext)
            val categoryId: String = if (i == 1) {
                "me_at.daily_reminder_1"
            } else {
                "me_at.daily_reminder"
            }
            category.property("identifier", categoryId)

            // Actions Array object
            val actionsArray = JSArray(jsContext, JSValue::class.java)
            var action: JSObject

            val NO_OPTIONS = 0
            // Each run block assigns a fresh JSObject to action before adding it, so the three
            // entries are separate objects; in category "me_at.daily_reminder_1" the second one
            // gets the identifier "me_at.daily_reminder_1.action_2".
            run {
                action = JSObject(jsContext)
                action.property("identifier", "$categoryId.action_1")
                action.property("title", "Action 1")
                action.property("options", NO_OPTIONS)
                actionsArray.add(action)
            }
            run {
                action = JSObject(jsContext)
                action.property("identifier", "$categoryId.action_2")
                action.property("title", "Action 2")
                action.property("options", NO_OPTIONS)
                actionsArray.add(action)
            }
            run {
                action = JSObject(jsContext)
                action.property("identifier", "$categoryId.action_3")
                action.property("title", "Action 3")
                action.property("options", NO_OPTIONS)
                actionsArray.add(action)
            }
            category.property("actions", actionsArray)
            notificationCategoriesArray.add(category)
        }
        JSSurveyHost.instance.setNotificationCategories(
            notificationCategoriesArray
        )
    }

    fun showNotification() {
        // Categories are registered first, so the "me_at.daily_reminder" category that the payload
        // names below is set before the notification is scheduled.
        TestManager.setNotificationCategories()
        val jsContext = JSCoreBridge.getInstance().context
        val payload = JSObject(jsContext)
        // The same random UUID goes in as the identifier and as the userInfo value, so both fields
        // carry the same id.
        val randomNotificationId = UUID.randomUUID().toString()
        payload.property("identifier", randomNotificationId)
        payload.property("title", "Notification title")
        payload.property(
            "category",
            "me_at.daily_reminder"
        )
        // Fires 3000 ms from now, in epoch milliseconds, which do not depend on the time zone.
        payload.property(
            "fireDateMsGMT",
            System.currentTimeMillis() + 3000
        )
        payload.property(
            "alertBody",
            "This is the notification body line 1 and hers is more text lkhg klasg lakg 123 he doesn't now!"
        )
        payload.property(
            "soundName",
            "longbell"
        )

        // Extra Data
        val notificationUserInfo = JSObject(jsContext)
        notificationUserInfo.property("UUDI", randomNotificationId)
        payload.property(
            "userInfo",
            notificationUserInfo
        )
        val notifications = JSArray(
            jsContext,
            JSValue::class.java
        )
        notifications.add(payload)
        JSSurveyHost.instance.scheduleNotificationsReplacingPrevious(
            notifications,
            false
        )
    }

    fun testMe() {
        // Gson's fromJson accepts the single-quoted keys and reads untyped numbers as Double, so
        // the log shows salary as 10000.0 and each dotted key stays one whole map key.
        val ps =
            Gson().fromJson("{'employee.name':'Bob','employee.salary':10000}", Map::class.java) as Map<Any, Any>
        JSObject(
            JSCoreBridge.getInstance().context,
            ps
        )
        LogManager.log(ps.toString())
    }

    fun testCodeOnJS() {

    }

}
