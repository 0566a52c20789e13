/*
 * Reports whether a JavaScriptCore value is anything other than undefined.
 */
package uk.co.norbenex.me_at.ext

import org.liquidplayer.webkit.javascriptcore.JSValue

fun JSValue.isDefined(): Boolean {
    return this.isUndefined == false
}
