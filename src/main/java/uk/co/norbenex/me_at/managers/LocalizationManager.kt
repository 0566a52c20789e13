/*
 * Lists the locale files that are present and loads one locale's strings as a JS value for the
 * script layer.
 */
package uk.co.norbenex.me_at.managers

import org.liquidplayer.webkit.javascriptcore.JSArray
import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.utils.FileUtils

object LocalizationManager {

    fun availableLocalisations(): JSArray<String> {
        val files = FileUtils.localeReference.list()

        val array = JSArray<String>(JSCoreBridge.getInstance().context, String::class.java)
        // Only names such as "en-gb.json" match; substring(0, 5) then yields "en-gb", and other
        // files are skipped.
        val regex = Regex("\\p{Alpha}{2}-\\p{Alpha}{2}\\.json")
        files.forEach { file ->
            if(regex.matches(file)) {
                val locale = file.substring(0, 5)
                array.add(locale)
            }
        }

        return array
    }

    fun stringsForLocale(jsCoreBridge: JSCoreBridge, locale: String): JSValue {
        val file = FileUtils.readTextFile(FileUtils.resolve(FileUtils.localeDirectory, "$locale.json"))
        // The file is parsed with parseJSONCustomized.
        return jsCoreBridge.parseJSONCustomized(file)
    }
}
