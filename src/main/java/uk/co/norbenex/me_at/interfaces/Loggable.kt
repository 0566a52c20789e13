/*
 * Gives implementers logging through LogManager with logTag put in front of each message; every
 * call does nothing when logEnabled is false.
 */
package uk.co.norbenex.me_at.interfaces

import uk.co.norbenex.me_at.managers.LogManager

interface Loggable {

    val logEnabled: Boolean

    val logTag: String


    fun log(message: String) {
        if (!logEnabled) return
        LogManager.log("$logTag $message")
    }

    fun logError(error: String) {
        if (!logEnabled) return
        LogManager.logError("$logTag $error")
    }

    fun logException(exception: Exception) {
        if (!logEnabled) return
        LogManager.logException(exception, "$logTag ${exception.message}")
    }

    fun logException(exception: Exception, message: String?) {
        if (!logEnabled) return
        // A null message leaves only the tag and a trailing space in the logged text.
        LogManager.logException(exception, "$logTag ${message ?: ""}")
    }

}
