/*
 * Sends app-level tracking calls to several analytics services from one place. startLogging
 * initialises and starts AppsFlyer, then runs UXCam setup on a background coroutine.
 * setUserTrackingIdentity and logEvent pass the same identifier or event to Facebook, AppsFlyer,
 * UXCam and Segment in turn, and the identity call also gives the user id to Crashlytics. Segment
 * is reached only through the nullable segment field, so Segment calls are skipped until that
 * field is set.
 */
package uk.co.norbenex.me_at.managers

import android.content.Context
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.emptyJsonObject
import com.uxcam.UXCam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.liquidplayer.webkit.javascriptcore.JSObject
import uk.co.norbenex.me_at.R
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.javascript.JSCoreBridge

// Entry point for all events
object AppEventManager {

    /**
     * While this is null, the safe calls in setUserTrackingIdentity and logEvent do nothing for
     * Segment; nothing in this object assigns it.
     */
    var segment: Analytics? = null

    // region App Start Up and Logging

    const val EMAIL = "email"
    const val NAME = "name"

    fun startLogging(context: Context) {

        // AppsFlyer
        AppsFlyerManager.initialize(
            context = context,
            devKey = context.getString(R.string.apps_flyer_dev_key)
        )
        // This must come after initialize, because AppsFlyerManager.start only logs an error and
        // returns unless initialize has already run.
        AppsFlyerManager.start(
            context = context,
            devKey = context.getString(R.string.apps_flyer_dev_key)
        )

        //UXCam
        App.instance.launch(Dispatchers.Default) {
            // All four UXCam calls run in order inside one coroutine on Dispatchers.Default, so
            // the video-recording, text-field occlusion and screen-tagging options are applied
            // before startWithKey.
            UXCam.optIntoVideoRecording()
            UXCam.occludeAllTextFields(true)
            UXCam.setAutomaticScreenNameTagging(false)
            UXCam.startWithKey(context.getString(R.string.uxcam_api_key))
        }
    }

    // endregion

    // region User Identity

    fun setUserTrackingIdentity(
        identifier: String,
        additionalInfo: JSObject,
        jsCoreBridge: JSCoreBridge
    ) {
        // Facebook
        FacebookAppEventManager.setUserTrackingIdentity(
            identifier = identifier,
            additionalInfo = additionalInfo,
            jsCoreBridge = jsCoreBridge
        )

        // AppsFlyer
        AppsFlyerManager.setUserTrackingIdentity(
            identifier = identifier,
            additionalInfo = additionalInfo
        )

        // UXCam
        try {
            // The outer catch only sees failures while launching the coroutine. An exception
            // thrown by setUserIdentity inside the coroutine never reaches it, so the inner try
            // logs that case to LogManager and Crashlytics.
            App.instance.launch (Dispatchers.Default) {
                try {
                    UXCam.setUserIdentity(identifier)
                }
                catch (ex: Exception) {
                    LogManager.logException(ex)
                    CrashlyticsManager.logException(ex)
                }
            }
        } catch (ex : Exception) {
            LogManager.logException(ex)
            CrashlyticsManager.logException(ex)
        }

        // Crashlytics
        CrashlyticsManager.setUserId(identifier)

        // Segment
        segment?.identify(identifier, emptyJsonObject)
    }

    // endregion

    // region Log Event

    fun logEvent(
        context: Context,
        eventName: String,
        params: Map<String, Any?>
    ) {
        // Facebook
        FacebookAppEventManager.logEvent(
            eventName = eventName,
            params = params
        )

        // AppsFlyer
        AppsFlyerManager.logEvent(
            context = context,
            eventName = eventName,
            params = params
        )

        // UXCam
        UXCam.logEvent(
            eventName,
            params
        )

        // Segment
        segment?.track(
            name = eventName,
            properties = buildJsonObject {
                // Only String and Double values are copied into the Segment properties and all
                // other types are dropped. For example, {screen="home", count=3, price=2.5} sends
                // screen and price but not count, because 3 is an Int.
                params.keys.forEach { key ->
                    when (val value = params[key]) {
                        is String -> put(key, value)
                        is Double -> put(key, value)
                    }
                }
            }
        )
    }

    // endregion
}
