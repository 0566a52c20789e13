/*
 * Wraps the AppsFlyer SDK singleton for attribution, deep links, events and user identity.
 * initialize subscribes a deep-link callback, registers the dev key with a conversion listener and
 * then sets initCalled; start refuses to run until that flag is set. On successful conversion data
 * the listener keeps the map in conversionData, and when the map has a conversionPath it sends
 * that path and the stringified map to the JavaScript layer through JSNotificationCenterManager.
 * Event logging and user identity calls go straight through to the SDK.
 */
package uk.co.norbenex.me_at.managers

import android.content.Context
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.deeplink.DeepLinkResult
import org.liquidplayer.webkit.javascriptcore.JSObject
import uk.co.norbenex.me_at.interfaces.Loggable

/**
 * App Event Tracker
 *
 */

object AppsFlyerManager : Loggable {
    override val logEnabled = true
    override val logTag = "🕵️ AppsFlyerManager: "
    /**
     * This is set only at the end of initialize and never cleared; start reads it to refuse
     * running before initialisation.
     */
    private var initCalled = false
    /**
     * Holds the map from the latest successful conversion callback, replaced as a whole each time;
     * the private setter leaves the listener as the only writer.
     */
    var conversionData: MutableMap<String, Any> = mutableMapOf()
        private set
    private val serviceEnabled = true

    // region Initialize
    fun initialize(
        context: Context,
        devKey: String
    ) {
        // This callback only logs. For FOUND it reports whether the link is deferred and what its
        // deepLinkValue is, and NOT_FOUND and errors are logged as well. Forwarding to JavaScript
        // happens in the conversion listener instead.
        AppsFlyerLib.getInstance().subscribeForDeepLink {
            val status = it.status
            if (status == DeepLinkResult.Status.FOUND) {
                log("Deep link found")
                val deepLinkObj = it.deepLink
                try {
                    log("The DeepLink data is: $deepLinkObj")
                } catch (e: Exception) {
                    log("DeepLink data came back null")
                    return@subscribeForDeepLink
                }
                if (deepLinkObj.isDeferred!!) {
                    log("This is a deferred deep link")
                } else {
                    log("This is a direct deep link")
                }
                try {
                    val fruitName = deepLinkObj.deepLinkValue
                    log("The DeepLink will route to (extractedDeepLinkValue) = $fruitName")
                    return@subscribeForDeepLink
                } catch (e: Exception) {
                    log("Custom param fruit_name was not found in DeepLink data")
                    return@subscribeForDeepLink
                }
            } else if (status == DeepLinkResult.Status.NOT_FOUND) {
                log("Deep link not found")
                return@subscribeForDeepLink
            } else {
                // Deep link error
                log("There was an error getting Deep Link data: ${it.error}")
            }
        }

        // Of the listener's four callbacks only onConversionDataSuccess does any work, and the
        // other three are empty. Conversion failures, app-open attribution and attribution
        // failures are therefore ignored.
        AppsFlyerLib.getInstance().init(
            devKey,
            object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionDataMap: MutableMap<String, Any>?) {
                    log("Conversion/Attribution data is updated! value = ${conversionDataMap}")

                    if (conversionDataMap != null) {
                        conversionData = conversionDataMap

                        // Extract the conversion path value from the map object
                        val conversionPath = conversionDataMap["conversionPath"]
                        // A JS deep-link notification is sent only when the data has a
                        // conversionPath. Every value, conversionPath included, is turned into a
                        // string for queryParams. For example, {conversionPath=/offers,
                        // is_first_launch=true} gives path "/offers" and queryParams
                        // {conversionPath="/offers", is_first_launch="true"}.
                        if (conversionPath != null) {
                            // Create a map object from the conversion data
                            val mappedData = conversionDataMap.mapValues { entry ->
                                entry.value.toString()
                            }

                            // Log DeepLink on third party servers
                            LogManager.log("DeepLink > will send js notification from AppsFlyer")
                            CrashlyticsManager.logMessage("Delivering deep link data to js. conversionPath: $conversionPath, It's captured by the AppsFlyerLib.")

                            // Send request to js
                            // Pass data up to the JS layer
                            // Called by app events
                            // For example a deep link is opened this func gets called to send
                            // event data up to the JavaScript layer
                            JSNotificationCenterManager.sendAppOpenedFromDeepLinkNotification(
                                path = conversionPath.toString(),
                                queryParams = mappedData
                            )
                        }
                    }
                }

                override fun onConversionDataFail(error: String?) {}
                override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {}

                override fun onAttributionFailure(error: String?) {}
            },
            context
        )

        initCalled = true
    }
    // endregion

    // region Start
    fun start(
        context: Context,
        devKey: String
    ) {
        // If start is called first, it only logs an error and returns, and the SDK's start is not
        // called until initialize has set initCalled.
        if (initCalled == false) {
            logError("Can't start AppsFlyer, please call initialize(...) before start(...)")
            return
        }

        AppsFlyerLib.getInstance().start(
            context,
            devKey,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    log("AppsFlyer initialized")
                }

                // A start failure is only logged with its code and description, and nothing here
                // retries it.
                override fun onError(errorCode: Int, errorDesc: String) {
                    logError("Error when initializing AppsFlyer, error code = $errorCode, error description: $errorDesc")
                }
            }
        )
    }
    // endregion

    // region Log Event
    fun logEvent(
        context: Context,
        eventName: String,
        params: Map<String, Any?>
    ) {
        AppsFlyerLib.getInstance().logEvent(
            context,
            eventName,
            params
        )
    }
    // endregion

    // region Set User Tracking Identity
    fun setUserTrackingIdentity(
        identifier: String,
        additionalInfo: JSObject
    ) {
        // The customer user id is set first, so it stays in place even if converting
        // additionalInfo throws. In that case only the additional data is skipped and the
        // exception is logged.
        AppsFlyerLib.getInstance().setCustomerUserId(identifier)

        try {
            val data = JsonParser.jsObjectToMap(additionalInfo)
            AppsFlyerLib.getInstance().setAdditionalData(data)
        } catch (ex: Exception) {
            logException(ex)
        }
    }
    // endregion

    // region get AppsFlyer ID
    fun getAppsFlyerID(context: Context): String? {
        // Returns whatever the SDK reports for this context, which the return type allows to be
        // null.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context)
    }
    // endregion
}
