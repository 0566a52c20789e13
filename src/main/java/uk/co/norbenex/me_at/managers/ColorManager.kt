/*
 * Reads color resources through the application instance and swaps the alpha channel of a color
 * while keeping its red, green and blue.
 */
package uk.co.norbenex.me_at.managers

import android.graphics.Color

import uk.co.norbenex.me_at.R
import uk.co.norbenex.me_at.app.App

object ColorManager {

    fun getColor(colorId: Int): Int {
        return App.instance.getColor(colorId)
    }

    fun getRandomColor(): Int {
        return RandomColor.get()
    }

    fun getLightRed(): Int {
        return getColor(R.color.light_red)
    }

    fun getLightBlue(): Int {
        return getColor(R.color.light_blue);
    }

    /**
     * Alpha is 0..255; e.g. 0xFFFF0000 with 128 gives 0x80FF0000.
     */
    fun changeAlphaOfColor(baseColor: Int, newAlpha: Int): Int {
        val r = Color.red(baseColor)
        val g = Color.green(baseColor)
        val b = Color.blue(baseColor)

        return Color.argb(newAlpha, r, g, b)
    }
}
