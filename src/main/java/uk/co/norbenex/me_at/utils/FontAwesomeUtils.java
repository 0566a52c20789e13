/*
 * Maps FontAwesome icon names to the characters of that font's glyphs and makes spans that draw
 * text in it. A caller gets the character for a name, puts it into the text and marks it with a
 * fresh span from getFontSpan, so the glyph is drawn in the icon font rather than the text font.
 * The table is a static map filled once when the class loads and only read afterwards.
 */
package uk.co.norbenex.me_at.utils;

import java.util.HashMap;

import uk.co.norbenex.me_at.managers.LogManager;

/**
 * Glyphs of the built-in FontAwesome 4 font (assets fonts/fontawesome.ttf) for the ((icon-name))
 * markup of SpannableStringUtils.
 */
public class FontAwesomeUtils {
    /**
     * The same name is the span's family name and the key passed to FontUtils.getFont, so the two
     * stay in step.
     */
    private static final String FONT_NAME = "FontAwesome";
    /**
     * Shown for a name that is not in the table: question-circle.
     */
    private static final char UNKNOWN_ICON = '\uF059';

    private static final HashMap<String, Character> ICONS = new HashMap<String, Character>() {
        {
            put("glass", '\uF000'); put("music", '\uF001'); put("search", '\uF002'); put("envelope-o", '\uF003');
            put("heart", '\uF004'); put("star", '\uF005'); put("star-o", '\uF006'); put("user", '\uF007');
            put("film", '\uF008'); put("check", '\uF00C'); put("times", '\uF00D'); put("close", '\uF00D');
            put("remove", '\uF00D'); put("search-plus", '\uF00E'); put("search-minus", '\uF010');
            put("power-off", '\uF011'); put("signal", '\uF012'); put("cog", '\uF013'); put("gear", '\uF013');
            put("trash-o", '\uF014'); put("home", '\uF015'); put("file-o", '\uF016'); put("clock-o", '\uF017');
            put("download", '\uF019'); put("inbox", '\uF01C'); put("play-circle-o", '\uF01D');
            put("repeat", '\uF01E'); put("refresh", '\uF021'); put("lock", '\uF023'); put("flag", '\uF024');
            put("headphones", '\uF025'); put("volume-off", '\uF026'); put("volume-down", '\uF027');
            put("volume-up", '\uF028'); put("tag", '\uF02B'); put("book", '\uF02D'); put("bookmark", '\uF02E');
            put("camera", '\uF030'); put("list", '\uF03A'); put("video-camera", '\uF03D');
            put("picture-o", '\uF03E'); put("image", '\uF03E'); put("pencil", '\uF040');
            put("map-marker", '\uF041'); put("edit", '\uF044'); put("pencil-square-o", '\uF044');
            put("check-square-o", '\uF046'); put("step-backward", '\uF048'); put("backward", '\uF04A');
            put("play", '\uF04B'); put("pause", '\uF04C'); put("stop", '\uF04D'); put("forward", '\uF04E');
            put("step-forward", '\uF051'); put("chevron-left", '\uF053'); put("chevron-right", '\uF054');
            put("plus-circle", '\uF055'); put("minus-circle", '\uF056'); put("times-circle", '\uF057');
            put("check-circle", '\uF058'); put("question-circle", '\uF059'); put("info-circle", '\uF05A');
            put("times-circle-o", '\uF05C'); put("check-circle-o", '\uF05D'); put("ban", '\uF05E');
            put("arrow-left", '\uF060'); put("arrow-right", '\uF061'); put("arrow-up", '\uF062');
            put("arrow-down", '\uF063'); put("share", '\uF064'); put("plus", '\uF067'); put("minus", '\uF068');
            put("exclamation-circle", '\uF06A'); put("gift", '\uF06B'); put("leaf", '\uF06C');
            put("fire", '\uF06D'); put("eye", '\uF06E'); put("eye-slash", '\uF070'); put("warning", '\uF071');
            put("exclamation-triangle", '\uF071'); put("calendar", '\uF073'); put("comment", '\uF075');
            put("chevron-up", '\uF077'); put("chevron-down", '\uF078'); put("folder", '\uF07B');
            put("bar-chart", '\uF080'); put("key", '\uF084'); put("comments", '\uF086');
            put("thumbs-o-up", '\uF087'); put("thumbs-o-down", '\uF088'); put("heart-o", '\uF08A');
            put("sign-out", '\uF08B'); put("external-link", '\uF08E'); put("sign-in", '\uF090');
            put("trophy", '\uF091'); put("upload", '\uF093'); put("phone", '\uF095'); put("square-o", '\uF096');
            put("unlock", '\uF09C'); put("bell-o", '\uF0A2'); put("globe", '\uF0AC'); put("wrench", '\uF0AD');
            put("users", '\uF0C0'); put("link", '\uF0C1'); put("cloud", '\uF0C2'); put("bars", '\uF0C9');
            put("envelope", '\uF0E0'); put("undo", '\uF0E2'); put("comment-o", '\uF0E5'); put("bolt", '\uF0E7');
            put("lightbulb-o", '\uF0EB'); put("bell", '\uF0F3'); put("coffee", '\uF0F4');
            put("angle-left", '\uF104'); put("angle-right", '\uF105'); put("angle-up", '\uF106');
            put("angle-down", '\uF107'); put("circle-o", '\uF10C'); put("spinner", '\uF110');
            put("circle", '\uF111'); put("smile-o", '\uF118'); put("frown-o", '\uF119'); put("meh-o", '\uF11A');
            put("question", '\uF128'); put("info", '\uF129'); put("exclamation", '\uF12A');
            put("microphone", '\uF130'); put("calendar-o", '\uF133'); put("play-circle", '\uF144');
            put("check-square", '\uF14A'); put("thumbs-up", '\uF164'); put("thumbs-down", '\uF165');
            put("sun-o", '\uF185'); put("moon-o", '\uF186'); put("graduation-cap", '\uF19D');
            put("child", '\uF1AE'); put("tree", '\uF1BB'); put("life-ring", '\uF1CD');
            put("paper-plane", '\uF1D8'); put("history", '\uF1DA'); put("sliders", '\uF1DE');
            put("trash", '\uF1F8'); put("pie-chart", '\uF200'); put("line-chart", '\uF201');
            put("heartbeat", '\uF21E'); put("user-plus", '\uF234'); put("bed", '\uF236');
            put("hourglass", '\uF254'); put("hand-paper-o", '\uF256'); put("calendar-check-o", '\uF274');
            put("user-circle", '\uF2BD');
        }
    };

    /**
     * Takes the icon name with or without the "fa-" prefix, e.g. "heart" or "fa-heart".
     */
    public static char fontAwesomeIconForIdentifier(String name) {
        // Only one leading "fa-" is cut, three characters. So "fa-heart" becomes "heart", while
        // "fa-fa-heart" becomes "fa-heart" and then misses. A null name throws
        // NullPointerException here.
        String key = name.startsWith("fa-") ? name.substring(3) : name;
        // The lookup is exact and case-sensitive, so "Heart" misses where "heart" is found.
        Character glyph = ICONS.get(key);
        // A miss is logged with the name as given and answered with the question-circle glyph
        // instead of failing, so the text still shows a marker.
        if (glyph == null) {
            LogManager.logError("Unknown FontAwesome icon name: " + name);
            return UNKNOWN_ICON;
        }
        // The Character is unboxed to the char result. It cannot be null here, because the null
        // case returned above.
        return glyph;
    }

    /**
     * A new span each time: one span object can only mark one range of a text.
     */
    public static Object getFontSpan() {
        // The span holds the typeface itself, so CustomTypefaceSpan draws with it directly. Where
        // the text's existing style asks for bold or italic that the font lacks, the span fakes
        // them.
        return new CustomTypefaceSpan(FONT_NAME, FontUtils.getFont(FONT_NAME));
    }
}
