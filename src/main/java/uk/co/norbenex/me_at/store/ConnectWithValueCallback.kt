/*
 * Connects through StoreManager while suspended and sends the Boolean result to an optional
 * ValueCallback, which is skipped when null.
 */
package uk.co.norbenex.me_at.store

import android.content.Context

import uk.co.norbenex.me_at.async.ValueCallback

internal suspend fun connectWithValueCallback(context: Context, callback: ValueCallback<Boolean>?) {
    val isConnected = StoreManager.connect(context)
    callback?.onValue(isConnected)
}
