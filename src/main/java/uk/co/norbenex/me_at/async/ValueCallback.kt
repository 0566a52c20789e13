/*
 * Callback taking a single value; `in` makes it contravariant, so a ValueCallback of a supertype
 * can serve where one of a subtype is expected.
 */
package uk.co.norbenex.me_at.async

interface ValueCallback<in T> {

    fun onValue(value : T)
}
