// Stand-in for the Iconics font "Google Material Rounded" (com.mikepenz:google-material-typeface-rounded,
// prefix "gmr"): the icons the app names, each mapped to a character of DejaVu Sans Mono Bold
// (res/font/dejavu_sans_mono_bold.ttf, from Debian's fonts-dejavu-core). The in-tree
// RoundedInitializer registers it with Iconics.
package com.mikepenz.iconics.typeface.library.googlematerial

import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.ITypeface
import uk.co.norbenex.me_at.R

object RoundedGoogleMaterial : ITypeface {
    override val fontRes: Int
        get() = R.font.dejavu_sans_mono_bold

    override val characters: Map<String, Char> by lazy { Icon.values().associate { it.name to it.character } }

    override val mappingPrefix: String
        get() = "gmr"

    override val fontName: String
        get() = "Google Material Rounded (stand-in)"

    override val version: String
        get() = "1"

    override val iconCount: Int
        get() = characters.size

    override val icons: List<String>
        get() = characters.keys.toList()

    override val author: String
        get() = ""

    override val url: String
        get() = ""

    override val description: String
        get() = ""

    override val license: String
        get() = ""

    override val licenseUrl: String
        get() = ""

    override fun getIcon(key: String): IIcon = Icon.valueOf(key)

    /** Icon names as Iconics clears them ("gmr-close" -> "gmr_close"). */
    enum class Icon(override val character: Char) : IIcon {
        gmr_close('\u00d7');

        override val typeface: ITypeface
            get() = RoundedGoogleMaterial
    }
}
