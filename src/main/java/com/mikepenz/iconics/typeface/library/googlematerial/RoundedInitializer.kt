/*
 * Registers the rounded Google Material icon font with the Iconics holder when androidx App
 * Startup runs this initializer, and returns that same typeface object.
 */
package com.mikepenz.iconics.typeface.library.googlematerial

import android.content.Context
import androidx.startup.Initializer
import com.mikepenz.iconics.typeface.ITypeface
import com.mikepenz.iconics.typeface.IconicsHolder
import com.mikepenz.iconics.typeface.IconicsInitializer

class RoundedInitializer : Initializer<ITypeface> {
    override fun create(context: Context): ITypeface {
        IconicsHolder.registerFont(RoundedGoogleMaterial)
        return RoundedGoogleMaterial
    }

    /**
     * The core Iconics initializer is declared as a dependency so it runs before the font is
     * registered.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(IconicsInitializer::class.java)
    }
}
