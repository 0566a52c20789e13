package uk.co.norbenex.me_at.ext

/**
 * Formats a number with the %d pattern under the default locale.
 */
fun Number.localized(): String {
    return "${String.format("%d", this)}"
}
