/*
 * Loggable holder for Apple sign-in logging, with logging switched on.
 */
package uk.co.norbenex.me_at.auth.apple

import uk.co.norbenex.me_at.interfaces.Loggable

object AppleAuthManager : Loggable {

    override val logEnabled = true
    override val logTag: String = "🍏 AppleAuthManager: "
}
