/*
 * Sends analytics events and user identity to the Facebook App Events SDK through one
 * AppEventsLogger that is created lazily. Both public calls first run initializeIfNeeded, so
 * callers may skip initialize; in that case the logger is built from App.instance.
 * setUserTrackingIdentity sets the user id and passes only the email and name from a JS object as
 * user data. logEvent turns a parameter map into a Bundle, keeping strings, ints and whole-number
 * floats or doubles, and logs an error for any other value.
 */
package uk.co.norbenex.me_at.managers

import android.content.Context
import android.os.Bundle

import com.facebook.appevents.AppEventsLogger

import org.liquidplayer.webkit.javascriptcore.JSObject

import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.interfaces.Loggable
import uk.co.norbenex.me_at.javascript.JSCoreBridge

object FacebookAppEventManager: Loggable {
    private val serviceEnabled = true
    override val logEnabled = true
    override val logTag = "FacebookAppEventManager: "
    /**
     * Checked with isInitialized in initializeIfNeeded, because reading an unset lateinit throws.
     */
    private lateinit var logger: AppEventsLogger

    fun initialize(context: Context) {
        logger = AppEventsLogger.newLogger(context)
    }

    fun setUserTrackingIdentity(identifier: String, additionalInfo: JSObject, jsCoreBridge : JSCoreBridge) {
        initializeIfNeeded()

        AppEventsLogger.setUserID(identifier)

        val email = jsCoreBridge.getStringOrNull(additionalInfo,"email")
        // The JS "name" key is passed in the first-name slot.
        val firstname = jsCoreBridge.getStringOrNull(additionalInfo,"name")
        val lastname = null
        val phone = null
        val dob = null
        val gender = null
        val city = null
        val state = null
        val zip = null
        val country = null

        // setUserData is positional, so the nulls must stay in this order.
        AppEventsLogger.setUserData(email, firstname, lastname, phone, dob, gender, city, state, zip, country)
    }

    fun logEvent(eventName: String, params: Map<String, Any?>?) {
        initializeIfNeeded()

        val bundle = Bundle()
        // A null map gives an empty bundle, and the event is still logged.
        params?.forEach { param ->
            val paramName = param.key
            when(val paramValue = param.value) {
                is String -> {
                    bundle.putString(paramName, paramValue)
                }
                is Int -> {
                    bundle.putInt(paramName, paramValue)
                }
                is Double,
                is Float -> {
                    // For example, 3.0 becomes 3f and int 3, so the difference is 0 and 3 is
                    // stored; 2.5 leaves 0.5 and is dropped without an error log.
                    val float = if(paramValue is Double) (paramValue).toFloat() else paramValue as Float
                    val int = float.toInt()

                    // Only whole-number values are sent, as integers
                    if(float - int == 0f) {
                        bundle.putInt(paramName, int)
                    }
                }
                else -> {
                    // This branch also catches null, Long and Boolean values.
                    logError("Passed parameter with name $paramName and value $paramValue for event name: $eventName is ignored, FacebookAppEvents only supports String and Integer")
                }
            }
        }

        logger.logEvent(eventName, bundle)
    }

    private fun initializeIfNeeded() {
        if(!this::logger.isInitialized) {
            initialize(App.instance)
        }
    }
}
