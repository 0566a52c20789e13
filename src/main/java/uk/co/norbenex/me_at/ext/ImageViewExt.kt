/*
 * Tints an ImageView with one colour for every state, through the compat helper.
 */
package uk.co.norbenex.me_at.ext

import android.content.res.ColorStateList
import android.widget.ImageView

import androidx.core.widget.ImageViewCompat

fun ImageView.tintImage(tintColor: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(tintColor))
}
