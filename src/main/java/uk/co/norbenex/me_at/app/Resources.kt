/*
 * Looks up a string resource through the App singleton's resources.
 */
package uk.co.norbenex.me_at.app

fun getString(resourceId : Int) : String {

    return App.instance.resources.getString(resourceId)
}
