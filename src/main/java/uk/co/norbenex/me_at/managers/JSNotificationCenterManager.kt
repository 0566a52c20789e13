/*
 * Holds the notification names and sends notifications to the JavaScript layer through
 * JSSurveyHost, building each userInfo object in the shared JSCoreBridge context. Notifications
 * that must be delivered can be parked in a pending map keyed by uuid. sendPendingJSMessages
 * replays them and removes an entry only when sendJSNotification reports success. The sync-store,
 * alerts-enabled and deep-link senders pass a null uuid and are never cached.
 */
package uk.co.norbenex.me_at.managers

import org.liquidplayer.webkit.javascriptcore.JSArray
import org.liquidplayer.webkit.javascriptcore.JSObject
import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.javascript.JSSurveyHost

object JSNotificationCenterManager {

    const val VIDEO_DID_FINISH_PLAYING = "VideoDidFinishPlaying"
    const val VIDEO_DID_DISMISS = "VideoDidDismiss"

    const val DOWNLOAD_PROGRESS = "downloadProgress"
    const val DOWNLOAD_FINISHED = "downloadFinished"
    const val DOWNLOAD_ERROR = "downloadError"

    const val APP_ENTERED_BACKGROUND = "AppEnteredBackground"
    const val APP_BECAME_ACTIVE_NOTIFICATION = "AppBecameActiveNotification"
    const val DID_LAUNCH_FROM_NOTIFICATION = "DidLaunchFromNotification"

    const val PURCHASE_NOTIFICATION = "PurchaseNotification"
    const val ALERT_RECEIVED_NOTIFICATION = "AlertReceivedNotification"

    private const val SYNC_STORE_SAVED_NOTIFICATION = "SyncStoreSavedNotification"
    private const val SYNC_STORE_SYNCED_NOTIFICATION = "SyncStoreSyncedNotification"
    private const val ALERTS_ENABLED = "alertsEnabled"
    private const val APP_OPENED_FROM_DEEP_LINK = "AppOpenedFromDeepLink"


    private const val TRANSACTION = "transaction"
    private const val TYPE = "type"
    private const val TYPES = "types"
    private const val NOTIFICATIONS = "notifications"
    private const val PATH = "path"
    private const val QUERY = "query"

    /**
     * Maps a uuid to the notification name and its userInfo.
     */
    private val pendingJSNotificationsMap = mutableMapOf<String, Pair<String, JSValue>>()

    fun addJSNotificationToPendingCache(uuid: String, name: String, userInfo: JSValue) {
        // On a duplicate uuid the first entry is kept and the new one is ignored.
        if (pendingJSNotificationsMap.containsKey(uuid)) {
            return
        }
        pendingJSNotificationsMap[uuid] = Pair(name, userInfo)
    }

    fun removeJSNotificationFromPendingCache(uuid: String) {
        if (pendingJSNotificationsMap.containsKey(uuid)) {
            pendingJSNotificationsMap.remove(uuid)
        }
    }

    fun sendPendingJSMessages() {
        // Iterates over a copy of the keys, because removing entries while walking the live key
        // set would throw ConcurrentModificationException.
        pendingJSNotificationsMap.keys.toList().forEach { uuid ->
            pendingJSNotificationsMap[uuid]?.let {
                val name = it.first
                val userInfo = it.second
                // On failure the entry stays and is tried again on the next call.
                if (JSSurveyHost.instance.sendJSNotification(uuid, name, userInfo)) {
                    removeJSNotificationFromPendingCache(uuid)
                }
            }
        }
    }

    fun sendSyncStoreSavedNotificationToJS(type: String) {
        val userInfo = JSObject(JSCoreBridge.getInstance().context)
        // A single-type save is marked as a non-transaction and carries one type string.
        userInfo.property(TRANSACTION, false)
        userInfo.property(TYPE, type)

        JSSurveyHost.instance.sendJSNotification(null, SYNC_STORE_SAVED_NOTIFICATION, userInfo)
    }

    fun sendSyncStoreSavedNotificationToJS(types: ArrayList<String>) {
        val array = JSArray<String>(
            JSCoreBridge.getInstance().context,
            types.toTypedArray(),
            String::class.java
        )

        val userInfo = JSObject(JSCoreBridge.getInstance().context)
        // A multi-type save is marked as a transaction and carries its types as a JS array.
        userInfo.property(TRANSACTION, true)
        userInfo.property(TYPES, array)

        JSSurveyHost.instance.sendJSNotification(null, SYNC_STORE_SAVED_NOTIFICATION, userInfo)
    }

    fun sendSyncStoreSyncedNotificationToJS() {
        // Sent with no userInfo.
        JSSurveyHost.instance.sendJSNotification(null, SYNC_STORE_SYNCED_NOTIFICATION)
    }

    fun sendUINotificationsEnabledNotificationToJS(granted: Boolean) {
        val userInfo = JSObject(JSCoreBridge.getInstance().context)
        userInfo.property(NOTIFICATIONS, granted)

        JSSurveyHost.instance.sendJSNotification(null, ALERTS_ENABLED, userInfo)
    }

    fun sendAppOpenedFromDeepLinkNotification(path: String, queryParams: Map<String, String>) {
        val userInfo = JSObject(JSCoreBridge.getInstance().context)
        userInfo.property(PATH, path)
        val paramsObject = JSObject(JSCoreBridge.getInstance().context)
        // Each query parameter becomes a string property of a nested object. For example, path
        // "/x" with {a: "1"} gives {path: "/x", query: {a: "1"}}.
        queryParams.forEach { (key, value) ->
            paramsObject.property(key, value)
        }
        userInfo.property(QUERY, paramsObject)

        JSSurveyHost.instance.sendJSNotification(null, APP_OPENED_FROM_DEEP_LINK, userInfo)
    }
}
