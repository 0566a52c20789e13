/*
 * String helpers for re-indenting JSON text and for a null-or-empty check.
 */
package uk.co.norbenex.me_at.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement

fun String.prettyJson(): String {
    val gson = GsonBuilder().setPrettyPrinting().create()
    // Parses, then re-serializes, so non-JSON input makes Gson throw.
    return gson.toJson(gson.fromJson(this, JsonElement::class.java))
}

fun String?.notNullAndNotEmpty(): Boolean {
    return  if (this != null &&
        this.isNotEmpty()) true else false
}
