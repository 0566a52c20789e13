/*
 * Parses JSON text with Gson into a map; a JS object is first serialised to JSON and then parsed
 * the same way.
 */
package uk.co.norbenex.me_at.managers

import com.google.gson.Gson

import org.liquidplayer.webkit.javascriptcore.JSObject

object JsonParser {
    fun jsonStringToMap(jsonString: String): Map<String, Any> {
        val gson = Gson()
        // Because the target is the raw Map type, numbers come back as Double and nested objects
        // as maps.
        return gson.fromJson<Map<String, Any>>(jsonString, MutableMap::class.java)
    }

    fun jsObjectToMap(jsonObject: JSObject): Map<String, Any> {
        return jsonStringToMap(jsonObject.toJSON())
    }
}
