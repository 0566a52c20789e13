/*
 * Builds a fresh rectangle drawable filled with one solid color, with all four corners rounded
 * equally by the given radius in pixels.
 */
package uk.co.norbenex.me_at.managers

import android.graphics.drawable.GradientDrawable

object DrawableManager {

    fun getRoundedDrawable(cornerRadius: Float, color: Int): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.cornerRadius = cornerRadius
        gradientDrawable.setColor(color)

        return gradientDrawable
    }
}
