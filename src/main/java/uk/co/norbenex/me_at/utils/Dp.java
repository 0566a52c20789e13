/*
 * Converts dp lengths to pixels through MiscUtils.dpToPixels. The Double overloads narrow to float
 * first, and the AsInt variants round to the nearest whole pixel.
 */
package uk.co.norbenex.me_at.utils;

public class Dp {
    public static Float toPx(Float dips) {
        return MiscUtils.dpToPixels(dips);
    }

    public static Float toPx(Double dips) {
        return toPx(dips.floatValue());
    }

    public static int toPxAsInt(Float dips) {
        return Math.round(toPx(dips));
    }
    public static int toPxAsInt(Double dips) {
        return toPxAsInt(dips.floatValue());
    }
}
