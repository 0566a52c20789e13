/*
 * An exception whose message is a required non-null string, also given to Exception.
 */
package uk.co.norbenex.me_at.store

class PurchaseCancellationException(override val message: String) : Exception(message)
