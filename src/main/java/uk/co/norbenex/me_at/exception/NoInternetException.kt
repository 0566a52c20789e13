/*
 * An IOException whose message is always a fixed no-connection text.
 */
package uk.co.norbenex.me_at.exception

import java.io.IOException

class NoInternetException : IOException() {
    override val message: String
        get() = "No internet connection!"
}
