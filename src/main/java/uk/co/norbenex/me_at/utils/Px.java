/*
 * Converts pixel values to dp through MiscUtils, returning 0 directly for zero, or to inches along
 * the x or y axis by dividing by that axis's density from ScreenUtils for the given activity.
 */
package uk.co.norbenex.me_at.utils;

import android.app.Activity;
import android.graphics.PointF;

public class Px {
    public static Float toDp(Float pixels) {
        if(pixels == 0) {
            return 0f;
        }
        return MiscUtils.pixelsToDP(pixels);
    }

    public static Float toInchInXAxis(Activity activity, Float pixels) {
        PointF screenDensity = ScreenUtils.getActualScreenDensity(activity);
        return pixels / screenDensity.x;
    }

    public static Float toInchInYAxis(Activity activity, Float pixels) {
        PointF screenDensity = ScreenUtils.getActualScreenDensity(activity);
        return pixels / screenDensity.y;
    }
}
