/*
 * Shared key names for login options and status objects exchanged with JavaScript, plus the
 * allowed status values.
 */
package uk.co.norbenex.me_at.auth

object AuthManager {

    // JavaScript auth login options.
    const val LOGIN_OPTIONS_CALLBACK = "callback"
    const val LOGIN_OPTIONS_ERROR = "error"
    const val LOGIN_OPTIONS_PERMISSIONS = "permissions"
    const val LOGIN_OPTIONS_STATUS = "status"
    /**
     * Values that may be stored under the status key.
     */
    const val LOGIN_OPTIONS_STATUS_CANCELLED = "cancelled"
    const val LOGIN_OPTIONS_STATUS_ERROR = "error"
    const val LOGIN_OPTIONS_STATUS_SUCCESS = "success"
    const val LOGIN_OPTIONS_TOKEN = "token"
}
