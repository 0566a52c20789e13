/*
 * Picks one of eight colour slots at random and resolves it to a colour through ColorManager.
 */
package uk.co.norbenex.me_at.managers

import uk.co.norbenex.me_at.R

enum class RandomColor {
    COLOR_1,
    COLOR_2,
    COLOR_3,
    COLOR_4,
    COLOR_5,
    COLOR_6,
    COLOR_7,
    COLOR_8;

    companion object {
        /**
         * The whole list is shuffled and the first value taken, so each of the eight constants has
         * a 1/8 chance.
         */
        private fun getRandomColor() = values().toList().shuffled().first()

        /**
         * The when covers every constant, so it needs no else branch; a new constant needs a new
         * branch here or this will not compile.
         */
        fun get() = when(getRandomColor()) {
            COLOR_1 -> ColorManager.getColor(R.color.color_random_1)
            COLOR_2 -> ColorManager.getColor(R.color.color_random_2)
            COLOR_3 -> ColorManager.getColor(R.color.color_random_3)
            COLOR_4 -> ColorManager.getColor(R.color.color_random_4)
            COLOR_5 -> ColorManager.getColor(R.color.color_random_5)
            COLOR_6 -> ColorManager.getColor(R.color.color_random_6)
            COLOR_7 -> ColorManager.getColor(R.color.color_random_7)
            COLOR_8 -> ColorManager.getColor(R.color.color_random_8)
        }
    }
}
