/*
 * Single-method callback that signals an action happened, with no payload.
 */
package uk.co.norbenex.me_at.async

interface ActionCallback {

    fun onAction()
}
