/*
 * Extensions that set an EditText's maximum length and its numeric or email keyboard types.
 */
package uk.co.norbenex.me_at.ext

import android.text.InputFilter
import android.text.InputType
import android.widget.EditText

fun EditText.setMaxCharacterLength(maxLength: Int) {
    val filters = filters
    var lengthFilterFound = false
    val lengthFilter = InputFilter.LengthFilter(maxLength)

    // Only the first LengthFilter is replaced; with none, one is appended, so [AllCaps] becomes
    // [AllCaps, LengthFilter].
    for (i in filters.indices) {
        if (filters[i] is InputFilter.LengthFilter) {
            filters[i] = lengthFilter
            lengthFilterFound = true
            break
        }
    }
    if (lengthFilterFound.not()) {
        this.filters = arrayOf(*filters, lengthFilter)
    } else {
        // Reassigning the array is what makes the EditText apply the edited filters.
        this.filters = filters
    }
}

fun EditText.setInputTypeInteger() {
    this.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
}

/**
 * Unlike the integer type, this sets no signed flag, so a minus sign is not offered.
 */
fun EditText.setInputTypeDecimal() {
    this.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
}

fun EditText.setInputTypeEmailAddress() {
    this.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
}
