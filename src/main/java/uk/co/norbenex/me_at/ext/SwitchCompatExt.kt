/*
 * Recolours a SwitchCompat so the checked thumb uses the given colour and the track a translucent
 * copy of it.
 */
package uk.co.norbenex.me_at.ext

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat

import uk.co.norbenex.me_at.R

fun SwitchCompat.updateColor(context: Context, color: Int) {
    // The checked state comes first because a ColorStateList takes the first matching set, and the
    // empty set matches every state.
    val colorStateList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(
            color,
            context.getColor(R.color.switch_thumb_unselected)))
    val red = Color.red(color)
    val blue = Color.blue(color)
    val green = Color.green(color)
    DrawableCompat.setTintList(thumbDrawable, colorStateList)
    DrawableCompat.setTintList(
        trackDrawable,
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(
                Color.argb(77, red, green, blue),
                context.getColor(R.color.switch_track_unselected))))
}
