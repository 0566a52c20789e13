/*
 * An exception whose message is a required non-null string, passed to Exception.
 */
package uk.co.norbenex.me_at.store

class ProductAlreadyOwnedException(override val message: String) : Exception(message)
