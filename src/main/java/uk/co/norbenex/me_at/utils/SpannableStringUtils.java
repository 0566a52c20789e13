/*
 * Turns a lightweight text markup into Android spans, editing the given SpannableStringBuilder in
 * place and returning it. fromInlineStyle runs a fixed sequence of passes: it shrinks paragraph
 * gaps, then handles alignment markers, bullet items, typographic punctuation, link and colour
 * markup, inline style markers and finally icon names. Most passes build a new matcher on a fresh
 * snapshot of the builder after every edit, so match indices always refer to the current text.
 * Each such pass ends only once its pattern no longer matches. replaceRegex and
 * replacementForMatch do the plain substitutions used for punctuation.
 */
package uk.co.norbenex.me_at.utils;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TabStopSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.view.UnUnderlinedClickableSpan;

/**
 * Holds only static patterns and helpers; the private constructor below stops it from being
 * instantiated.
 */
public final class SpannableStringUtils {
    // Multiple newlines
    private static Pattern doubleNewlineRegex = Pattern.compile("\\n\\s*?\\n");

    private static Pattern singleNewlineRegex = Pattern.compile("\\n");

    private static Pattern ellipsisRegex = Pattern.compile("[.][.][.]");

    private static Pattern enDashRegex = Pattern.compile(" - ");

    private static Pattern emDashRegex = Pattern.compile(" -- ");

    // Beginning of string or all whitespace, dash, open brackets, opening double-quote
    private static Pattern openSingleQuoteRegex = Pattern.compile("(^|[-—\\s(\\[\"])'");

    /**
     * Runs after openSingleQuoteRegex, so every apostrophe still left becomes a closing quote,
     * including those inside words.
     */
    private static Pattern otherSingleQuoteRegex = Pattern.compile("'");

    // Beginning of string or all whitespace, dash, slash, opening brackets, opening quotes
    private static Pattern openDoubleQuoteRegex =
            Pattern.compile("(^|[-—/\\[(\u2018\\s])\"");

    /**
     * Likewise catches every straight double quote that the opening pass did not convert.
     */
    private static Pattern closeDoubleQuoteRegex = Pattern.compile("\"");

    /**
     * Group 1 is the two-character marker and group 2 the whitespace after it; leading whitespace
     * is matched but never deleted.
     */
    private static Pattern alignRegex = Pattern.compile("\\s*(<<|>>|<>|><)(\\s*)");

    /**
     * In multiline mode an item starts at a line beginning with optional spaces, an asterisk and
     * whitespace (group 1). It runs lazily until a blank line followed by another item, two blank
     * lines, or the end of input, so one blank line inside an item does not end it.
     */
    private static Pattern bulletRegex = Pattern.compile("^( *\\*\\s+)[\\s\\S]*?(?=\\n\\s*\\n\\s*\\*|\\n\\s*\\n\\s*\\n|\\Z)", Pattern.MULTILINE);

    private static Pattern faRegex = Pattern.compile("[(][(]([a-z-]+)[)][)]");

    /**
     * Group 1 is the visible text, which must start with a non-space character; group 2 is the
     * target, which may contain no whitespace.
     */
    private static Pattern linkRegex = Pattern.compile("\\[(\\S.*?)\\]\\((\\S+?)\\)");

    private static Pattern paragraphRegex = Pattern.compile("\\n\\n");

    private static Pattern newLineRegex = Pattern.compile("\\n");

    /**
     * The first alternative needs one of the six markers at a word start and a matching marker
     * before whitespace, end or closing punctuation. The tilde and caret alternative has no
     * boundary checks. DOTALL lets a styled run cross newlines.
     */
    private static Pattern formattingRegex = Pattern.compile("(?<=^|[\\s(\\[])([#+*_/-])(?=\\S).+?(?<=\\S)\\1(?=$|[\\s),:;.?!\\]])|([~^])(?=\\S).+?(?<=\\S)\\2", Pattern.MULTILINE | Pattern.DOTALL);

    private SpannableStringUtils() { }

    /**
     * Expands a replacement template against one match. A backslash makes the next character
     * literal, and a dollar sign followed by one digit inserts that group, so only groups 0 to 9
     * can be referenced.
     */
    private static String replacementForMatch(Matcher matcher, String replacementString) {
        StringBuilder builder = new StringBuilder();
        boolean isEscape = false;
        boolean isGroup = false;
        for (int i = 0; i < replacementString.length(); ++i) {
            int c = replacementString.charAt(i);
            if (c == '\\' && !isEscape) {
                isEscape = true;
            } else if (c == '$' && !isEscape) {
                isGroup = true;
            } else if (c >= 48 && c <= 57 && isGroup) {
                int groupNumber = c - 48;
                builder.append(matcher.group(groupNumber));
                isGroup = false;
            } else {
                builder.append((char) c);
                isEscape = false;
                isGroup = false;
            }
        }
        // A template ending in an unpaired backslash throws instead of returning.
        if (isEscape) {
            throw new ArrayIndexOutOfBoundsException(replacementString.length());
        }
        return builder.toString();
    }

    /**
     * Replaces every match, rescanning from the start of the text after each edit, so the loop
     * only ends if a replacement never matches the pattern again.
     */
    public static void replaceRegex(SpannableStringBuilder builder, Pattern pattern, String replacementString) {
        while (true) {
            Matcher matcher = pattern.matcher(builder.toString());
            if (!matcher.find()) {
                return;
            }
            String replacement = replacementForMatch(matcher, replacementString);
            builder.replace(matcher.start(), matcher.end(), replacement);
        }
    }

    /**
     * All optional settings are null or false, so links become plain text, highlights are dropped
     * and bullets use the default symbol and theme accent colour.
     */
    public static Spannable fromInlineStyle(SpannableStringBuilder builder) {
        return fromInlineStyle(builder, null, null, null, null, null, false, null, null, false, null, null);
    }

    /**
     * Picks how link text is decorated once its markup has been removed.
     */
    public enum LinkStyle {
        CHANGE_TEXT_COLOR_ONLY, CHANGE_TEXT_COLOR_WITH_UNDERLINE, NONE
    }

    /**
     * Receives the raw link target string from a tapped link.
     */
    public interface ClickHandler {
        void onClick(String link);
    }

    public static Spannable fromInlineStyle(SpannableStringBuilder builder, Typeface boldTypeface, Typeface italicTypeface, Typeface monospaceTypeface, Double baseFontSize, String bulletSymbol, Boolean linksClickable, Integer linkColor, LinkStyle linkStyle, Boolean clickableLinksEnabled, Integer bulletColor, ClickHandler clickHandler) {
        if (baseFontSize != null) {
            // Each double newline is set to half the base font size, so paragraph gaps are shorter
            // than full blank lines; for example a base of 16 gives a size converted from 8.0.
            int paragraphSize = Dp.toPxAsInt(Double.valueOf(baseFontSize / 2.0));
            Matcher matcher = paragraphRegex.matcher(builder.toString());
            while (matcher.find()) {
                builder.setSpan(new AbsoluteSizeSpan(paragraphSize, false), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Alignment
        while (true) {
            Matcher matcher = alignRegex.matcher(builder.toString());
            if (!matcher.find()) {
                break;
            }

            String alignString = matcher.group(1);
            Layout.Alignment align;
            // The marker is always two characters: "<<" and "<>" give normal alignment, ">>" gives
            // opposite, and "><" falls to centre.
            switch (alignString.substring(0, 2)) {
                case "<<":
                case "<>":
                    align = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case ">>":
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    align = Layout.Alignment.ALIGN_CENTER;
                    break;
            }
            // The span starts at the marker and runs to the end of the current text, so each
            // marker governs everything after it.
            builder.setSpan(new AlignmentSpan.Standard(align), matcher.start(1), builder.length(), 0);

            // Removes the marker and its trailing whitespace only after the span is set, so the
            // span start stays at the marker position.
            builder.delete(matcher.start(1), matcher.end());
        }

        // Bullets
        Matcher bulletMatcher = bulletRegex.matcher(builder.toString());

        Integer localBulletColor = bulletColor;
        if (localBulletColor == null) {
            localBulletColor = Theme.sAccentColor;
        }

        // A new matcher is built after each item because the replacement shifts the text. A custom
        // bulletSymbol must not itself look like an item prefix, or the same item would be found
        // again.
        while (bulletMatcher.find()) {
            String bulletString = bulletSymbol;
            if (bulletString == null) {
                bulletString = "\u25CF\t"; // Bullet + Tab
            }
            // Length change from swapping the prefix. For example "  *   " (6 characters) replaced
            // by the default bullet and tab (2) gives -4, which moves the old match end to the new
            // one.
            int bulletDelta = bulletString.length() - (bulletMatcher.end(1) - bulletMatcher.start(1));
            builder.replace(bulletMatcher.start(1), bulletMatcher.end(1), bulletString);
            // The first line gets no margin and wrapped lines are indented 20dp. The tab stop at
            // 20dp pushes the first line's text after the symbol to the same column.
            builder.setSpan(new LeadingMarginSpan.Standard(0, Dp.toPxAsInt(Float.valueOf(20.0f))), bulletMatcher.start(), bulletMatcher.end() - 1 + bulletDelta, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new TabStopSpan.Standard(Dp.toPxAsInt(Float.valueOf(20.0f))), bulletMatcher.start(), bulletMatcher.end() - 1 + bulletDelta, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String bulletItemString = bulletMatcher.group();
            int newLineLocation = bulletItemString.indexOf("\n");
            // The symbol less its trailing whitespace, the default's tab, is coloured.
            builder.setSpan(new ForegroundColorSpan(localBulletColor), bulletMatcher.start(1), bulletMatcher.start(1) + bulletString.replaceFirst("\\s+$", "").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bulletMatcher = bulletRegex.matcher(builder.toString());
        }

        // Order matters: opening single quotes are converted before the catch-all apostrophe pass,
        // and single quotes before double quotes. This lets the opening single-quote pattern still
        // see straight double quotes, and the opening double-quote pattern see curly opening
        // single quotes.
        replaceRegex(builder, ellipsisRegex, "\u2026");
        replaceRegex(builder, enDashRegex, " \u2013 ");
        replaceRegex(builder, emDashRegex, " \u2014 ");
        // Group 1 keeps the preceding character; for example "say 'hi'" becomes "say ‘hi’" once
        // the next pass closes it.
        replaceRegex(builder, openSingleQuoteRegex, "$1\u2018");
        replaceRegex(builder, otherSingleQuoteRegex, "\u2019");
        replaceRegex(builder, openDoubleQuoteRegex, "$1\u201C");
        replaceRegex(builder, closeDoubleQuoteRegex, "\u201D");

        // Links (including features like coloring, which take the same syntax)
        while (true) {
            Matcher matcher = linkRegex.matcher(builder.toString());
            if (!matcher.find()) {
                break;
            }

            CharSequence content = builder.subSequence(matcher.start(1), matcher.end(1));
            CharSequence linkString = builder.subSequence(matcher.start(2), matcher.end(2));
            // The whole markup is replaced by its visible text, so from here on matcher.start() is
            // where that text begins and content.length() is where it ends.
            builder.replace(matcher.start(), matcher.end(), content);

            // A final String copy lets the anonymous click spans capture the target.
            final String linkStringCopy = linkString.toString();

            if (linkStringCopy.startsWith("color:")) {
                String colorString = linkStringCopy.substring(6);
                int color = MiscUtils.colorFromString(colorString);
                builder.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.start() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                continue;
            } else if (linkStringCopy.startsWith("highlight:")) {
                String colorString = linkStringCopy.substring(10);
                // Highlighting is applied only when clickableLinksEnabled is set; otherwise the
                // markup is still removed.
                if (clickableLinksEnabled) {
                    int color = MiscUtils.colorFromString(colorString);
                    builder.setSpan(new BackgroundColorSpan(color), matcher.start(), matcher.start() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                continue;
            } else if (!linksClickable) {
                continue;
            }

            if (clickHandler != null) {
                // A plain ClickableSpan keeps the platform's default underlined link drawing. Any
                // other style uses UnUnderlinedClickableSpan. No click span is added without a
                // handler.
                ClickableSpan linkSpan = (linkStyle == LinkStyle.CHANGE_TEXT_COLOR_WITH_UNDERLINE) ?
                        new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                clickHandler.onClick(linkStringCopy);
                            }
                        } : new UnUnderlinedClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        clickHandler.onClick(linkStringCopy);
                    }
                };
                builder.setSpan(linkSpan, matcher.start(), matcher.start() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The text within the link may sometimes want to be colored, but nothing more
            if (linkStyle != null) {
                switch (linkStyle) {
                    case CHANGE_TEXT_COLOR_ONLY:
                        if (linkColor != null) {
                            builder.setSpan(new ForegroundColorSpan(linkColor), matcher.start(), matcher.start() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    case CHANGE_TEXT_COLOR_WITH_UNDERLINE:
                        if (linkColor != null) {
                            builder.setSpan(new ForegroundColorSpan(linkColor), matcher.start(), matcher.start() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        builder.setSpan(new UnderlineSpan(), matcher.start(), matcher.start() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case NONE:
                    default:
                        break;
                }
            }
        }


        // Inline formatting
        while (true) {
            // Nested markers are handled by rescanning: "*_x_*" first matches the asterisks, then
            // the rescan matches the underscores, so both styles end on "x".
            Matcher matcher = formattingRegex.matcher(builder.toString());
            if (!matcher.find()) {
                break;
            }

            // The closing marker is deleted first so the opening marker's index is still valid for
            // the second delete.
            builder.delete(matcher.end() - 1, matcher.end());
            builder.delete(matcher.start(), matcher.start() + 1);

            int start = matcher.start();
            // Two marker characters were removed; for "*bold*" at 0 the match ends at 6, and the
            // text "bold" now spans 0 to 4.
            int end = matcher.end() - 2;

            // The group comes from the snapshot taken before deletion, so its first character is
            // still the marker.
            switch (matcher.group().charAt(0)) {
                case '*': // Bold
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                    if (boldTypeface != null) {
                        builder.setSpan(new CustomTypefaceSpan("", boldTypeface), start, end, 0);
                    }
                    break;
                case '/': // Italic
                    builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
                    if (italicTypeface != null) {
                        builder.setSpan(new CustomTypefaceSpan("", italicTypeface), start, end, 0);
                    }
                    break;
                case '_': // Underline
                    builder.setSpan(new UnderlineSpan(), start, end, 0);
                    break;
                case '-': // Strike-through
                    builder.setSpan(new StrikethroughSpan(), start, end, 0);
                    break;
                case '+': // Increase font size
                    builder.setSpan(new RelativeSizeSpan(1.5f), start, end, 0);
                    break;
                case '#': // Transparent text
                    builder.setSpan(new ForegroundColorSpan(0), start, end, 0);
                    break;
                case '^': // Superscript
                    builder.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);
                    builder.setSpan(new SuperscriptSpan(), start, end, 0);
                    break;
                case '~': // Subscript
                    builder.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);
                    builder.setSpan(new SubscriptSpan(), start, end, 0);
                    break;
            }

        }

        // Font Awesome icons
        while (true) {
            // Runs last, replacing each double-parenthesised name with one glyph character.
            Matcher matcher = faRegex.matcher(builder.toString());
            if (!matcher.find()) {
                break;
            }

            String name = matcher.group(1);
            char glyph = FontAwesomeUtils.fontAwesomeIconForIdentifier(name);
            builder.replace(matcher.start(), matcher.end(), String.valueOf(glyph));
            // The font span covers just that single replacement character.
            builder.setSpan(FontAwesomeUtils.getFontSpan(), matcher.start(), matcher.start() + 1, 0);
        }

        // The same builder passed in is returned, now carrying all the spans.
        return builder;
    }
}
