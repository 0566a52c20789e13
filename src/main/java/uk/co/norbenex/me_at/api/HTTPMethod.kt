/*
 * Each name is sent verbatim as the HTTP verb, and getFromName throws IllegalArgumentException for
 * unknown names.
 */
package uk.co.norbenex.me_at.api

import kotlin.jvm.JvmStatic

enum class HTTPMethod { POST, GET, UPDATE, DELETE;

    companion object {
        @JvmStatic
        fun getFromName(name: String): HTTPMethod {
            return HTTPMethod.valueOf(name)
        }
    }
}
