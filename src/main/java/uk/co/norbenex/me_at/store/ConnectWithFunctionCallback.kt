/*
 * Connects through StoreManager from a coroutine and passes the connection flag to an optional
 * function callback, which is skipped when null.
 */
package uk.co.norbenex.me_at.store

import android.content.Context

internal suspend fun connectWithFunctionCallback(context: Context, callback: ((Boolean) -> Unit)?) {
    StoreManager.log("connect inside launch")
    val isConnected = StoreManager.connect(context)
    callback?.invoke(isConnected)
}
