/*
 * Routes debug and error messages to the Logger library. logError also reports the message to
 * Crashlytics as a new Exception, while logException writes only to Logger.
 */
package uk.co.norbenex.me_at.managers

import com.orhanobut.logger.Logger

import kotlin.jvm.JvmStatic

object LogManager {

    @JvmStatic
    fun log(message: String) {
        Logger.d(message);
    }

    @JvmStatic
    fun logError(error: String) {
        Logger.e(error)

        val exception = Exception(error)
        CrashlyticsManager.logException(exception)
    }

    @JvmStatic
    fun logException(exception: Exception) {
        logException(exception, exception.message)
    }

    @JvmStatic
    fun logException(exception: Exception, message: String?) {
        // A null message is logged as an empty string.
        Logger.e(exception, message ?: "")
    }
}
