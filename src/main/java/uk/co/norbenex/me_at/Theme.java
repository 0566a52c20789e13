package uk.co.norbenex.me_at;

import android.graphics.Color;

/**
 * The app's appearance, shared by all screens. JSSurveyHost.setAppearance overwrites the colours
 * and fonts with the bundle's values; the defaults below apply until then. Fonts are PostScript
 * names for FontUtils.getFont; "undefined" (what the bridge gives for an absent name) means the
 * default typeface.
 */
public class Theme {
    public static int sAccentColor = Color.parseColor("#34A8F7");
    public static int sNavigationBarColor = sAccentColor;
    // Never set by the bundle: the tint of action bar items and the idle border of text fields.
    public static int sNavigationBarTintColor = Color.WHITE;
    public static int sLightBorderColor = Color.parseColor("#DDDDDD");
    public static int sOptionRowColor = Color.WHITE;
    public static int sTextColor = Color.parseColor("#333333");
    public static int sTextDetailColor = Color.parseColor("#888888");
    public static int sTextHighlightColor = sAccentColor;
    public static int sLinkColor = sAccentColor;
    public static int sFadedColor = Color.parseColor("#BBBBBB");

    public static String sRegularFont = "undefined";
    public static String sBoldFont = "undefined";
    public static String sItalicFont = "undefined";
    public static String sBoldItalicFont = "undefined";
}
