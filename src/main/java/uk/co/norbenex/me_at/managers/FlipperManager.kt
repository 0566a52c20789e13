/*
 * Gives empty Flipper hooks: initialize does nothing, and the interceptor is always null.
 */
package uk.co.norbenex.me_at.managers

import android.content.Context

import okhttp3.Interceptor

object FlipperManager {

    fun initialize(context: Context) {
    }

    fun getNetworkInterceptor(): Interceptor? = null
}
