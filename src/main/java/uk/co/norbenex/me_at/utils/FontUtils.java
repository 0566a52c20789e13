/*
 * Resolves font requests into Android Typeface objects and sizes, using a library that merges
 * built-in system and asset fonts with families read from index.json in the fonts directory. init
 * must run first: it builds the library, sorts each family's variants by weight and fills the
 * lookup tables that every other public method reads. Requests arrive either as a PostScript name
 * through getFont, or as a CSS-like font shorthand through fontWithCSSString. That method parses
 * style, weight, size and a family list, then picks the nearest-weight variant of the first family
 * name that yields one. Resolved requests are memoised in static tables, and each variant builds
 * its Typeface lazily on first use.
 */
package uk.co.norbenex.me_at.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.norbenex.me_at.app.App;

@SuppressWarnings("WeakerAccess")
public class FontUtils {

    /**
     * Key for parsedQueryResolverCache: the parsed weight, italic flag and family names of one CSS
     * request, so different strings that parse alike share one resolution.
     */
    private static class FontSearchTerm {
        float weight;
        boolean italic;
        /**
         * Family names in the order they were written; lists are compared element by element, so
         * the same names in another order form a different key.
         */
        ArrayList<String> families;

        public FontSearchTerm(float weight, boolean italic, ArrayList<String> families) {
            this.weight = weight;
            this.italic = italic;
            this.families = families;

        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof FontSearchTerm))
                return false;
            FontSearchTerm compare = (FontSearchTerm) obj;
            return (this.weight == compare.weight
                    && this.italic == compare.italic
                    && this.families.equals(compare.families));
        }

        //Needed so that equal search terms are found again in the resolver cache
        @Override
        public int hashCode() {
            // Combines the same three fields that equals uses, so equal terms always give equal
            // hashes.
            int result = Float.floatToIntBits(weight);
            result = 31 * result + (italic ? 1 : 0);
            result = 31 * result + families.hashCode();
            return result;
        }
    }

    /**
     * Matches a size token such as 16px or 12.5px, optionally followed by a slash and a line
     * height as in 16px/20; group 1 holds the size and group 2 the line height.
     */
    private static Pattern fontSizePattern = Pattern.compile("((?:\\d+)|(?:\\d*.\\d+))px(?:/((?:\\d+)|(?:\\d*.\\d+)))?");
    /**
     * Matches one whole family name in double or single quotes, allowing backslash-escaped
     * characters inside; group 1 holds a double-quoted name's text and group 2 a single-quoted
     * one's.
     */
    private static Pattern quotedFamilyPattern = Pattern.compile("\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"|\'([^\'\\\\]*(?:\\\\.[^\'\\\\]*)*)\'");
    /**
     * Families keyed by lookup name; null until init first runs initBuiltins, then replaced by the
     * merged library.
     */
    private static FontLibrary library;
    /**
     * Memo from parsed search term to chosen variant, recreated empty on each init.
     */
    private static Hashtable<FontSearchTerm, FontVariant> parsedQueryResolverCache;
    /**
     * Memo from the exact CSS string to its FontInfo; only successfully parsed strings are stored.
     */
    private static Hashtable<String, FontInfo> queryResolverCache;
    /**
     * Every variant in the library keyed by PostScript name, used by getFont and as the second
     * lookup for each family name in a search.
     */
    private static Hashtable<String, FontVariant> postscriptNameCache;

    /**
     * Can be called again: a later call skips initBuiltins, reuses the builtin-flagged families
     * already in the library, reloads the index and rebuilds every table.
     */
    public static void init() {
        if (library == null)
            initBuiltins();
        File fontsIndex = new File(FileUtils.resolve(FileUtils.fontsDirectory, "index.json"));
        FontLibrary externalLibrary;
        if(fontsIndex.exists()) {

            FileReader fontsIndexReader = null;
            try {
                fontsIndexReader = new FileReader(fontsIndex);
                Gson gson = new Gson();

                // Gson fills a FontLibrary from the index JSON; an empty file yields null, which
                // is handled below.
                externalLibrary = gson.fromJson(fontsIndexReader, FontLibrary.class);
            } catch (FileNotFoundException e) {
                Log.w("Fonts", "Can't read font index file: " + e);
                externalLibrary = null;
            } finally {
                // Closing in finally releases the reader whether parsing succeeded or not; a close
                // error is only printed.
                if (fontsIndexReader != null)
                    try {
                        fontsIndexReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        else {
            Log.w("Fonts", "Missing font index file. Possibly old bundle version? Will only have built-in fonts!");
            externalLibrary = null;
        }

        // Without a readable index the library still works as an empty external library, so only
        // the built-ins added below are available.
        if (externalLibrary == null)
            externalLibrary = new FontLibrary();

        // Sorting puts each variant array in ascending weight via FontVariant.compareTo, which
        // familyVariantWithSearchTerm relies on to find the nearest weight.
        for (FontFamily family : externalLibrary.includedFamilies.values()) {
            Arrays.sort(family.italicVariants);
            Arrays.sort(family.normalVariants);
        }

        //Built-in fonts are always added, replacing bundle families of the same name
        for (Map.Entry<String, FontFamily> entry : library.includedFamilies.entrySet())
            if (entry.getValue().builtin)
                externalLibrary.includedFamilies.put(entry.getKey(), entry.getValue());

        //We now take the family library and convert it to a list of all variants to easily look up fonts by Postscript name
        library = externalLibrary;
        // If two variants share a PostScript name, the last one put wins, except that a built-in
        // family keeps its first, regular variant. Italic variants are put
        // after normal ones, and the order of families is not defined.
        postscriptNameCache = new Hashtable<>();
        for (FontFamily family : FontUtils.library.includedFamilies.values()) {
            for (FontVariant variant : family.normalVariants)
                if (!family.builtin || !postscriptNameCache.containsKey(variant.postscriptName))
                    postscriptNameCache.put(variant.postscriptName, variant);
            for (FontVariant variant : family.italicVariants)
                if (!family.builtin || !postscriptNameCache.containsKey(variant.postscriptName))
                    postscriptNameCache.put(variant.postscriptName, variant);
        }

        // Fresh memo tables are needed because earlier resolutions may point at variants from the
        // replaced library.
        queryResolverCache = new Hashtable<>();
        parsedQueryResolverCache = new Hashtable<>();
    }

    /**
     * Builds the families that are always present: the FontAwesome font from app assets and three
     * system families, each with weights 400 and 700 in upright and italic forms.
     */
    private static void initBuiltins() {
        library = new FontLibrary();

        FontVariant faVariant = new FontVariant();
        faVariant.postscriptName = "FontAwesome";
        faVariant.fontSubfamily = "";
        faVariant.weight = 400;
        faVariant.bold = false;
        faVariant.italic = false;
        faVariant.provider = FontProvider.Asset;
        faVariant.filename = "fontawesome.ttf";

        // FontAwesome has no italic variants, so an italic request for it gets no family match and
        // falls through to the PostScript lookup, which returns this same upright variant.
        FontFamily faFamily = new FontFamily("FontAwesome", new FontVariant[]{faVariant}, new FontVariant[0]);
        faFamily.builtin = true;
        library.includedFamilies.put(faFamily.name, faFamily);

        //Add system variants manually
        FontFamily systemFontFamily = new FontFamily(FontFamily.DEFAULT_NAME,
                new FontVariant[]{
                        FontVariant.systemFontVariant(FontFamily.DEFAULT_NAME, 400, false, false),
                        FontVariant.systemFontVariant(FontFamily.DEFAULT_NAME, 700, true, false)},
                new FontVariant[]{
                        FontVariant.systemFontVariant(FontFamily.DEFAULT_NAME, 400, false, true),
                        FontVariant.systemFontVariant(FontFamily.DEFAULT_NAME, 700, true, true)});

        // System variants carry the family name as their PostScript name, which createTypeface
        // maps back to the matching Android typeface.
        FontFamily serifFontFamily = new FontFamily("serif",
                new FontVariant[]{
                        FontVariant.systemFontVariant("serif", 400, false, false),
                        FontVariant.systemFontVariant("serif", 700, true, false)},
                new FontVariant[]{
                        FontVariant.systemFontVariant("serif", 400, false, true),
                        FontVariant.systemFontVariant("serif", 700, true, true)});

        FontFamily monospaceFontFamily = new FontFamily("monospace",
                new FontVariant[]{
                        FontVariant.systemFontVariant("monospace", 400, false, false),
                        FontVariant.systemFontVariant("monospace", 700, true, false)},
                new FontVariant[]{
                        FontVariant.systemFontVariant("monospace", 400, false, true),
                        FontVariant.systemFontVariant("monospace", 700, true, true)});

        // The builtin flag makes init copy these families over any index family of the same name.
        systemFontFamily.builtin = true;
        serifFontFamily.builtin = true;
        monospaceFontFamily.builtin = true;

        // The default family is registered under both system and sans-serif, so either name
        // resolves to Typeface.DEFAULT variants.
        library.includedFamilies.put("system", systemFontFamily);
        library.includedFamilies.put("sans-serif", systemFontFamily);
        library.includedFamilies.put("serif", serifFontFamily);
        library.includedFamilies.put("monospace", monospaceFontFamily);
    }

    /**
     * Looks up a variant by exact PostScript name, then with -Regular appended, so Example finds
     * Example-Regular; null, empty or unknown names give Typeface.DEFAULT with a warning.
     */
    public static Typeface getFont(String postscriptName){
        if(postscriptName==null || postscriptName.isEmpty()){
            Log.w("Fonts", "Requested font name is null or empty" );
            return Typeface.DEFAULT;
        }
        else if(postscriptNameCache.containsKey(postscriptName))
            return postscriptNameCache.get(postscriptName).getTypeface();
        else if(postscriptNameCache.containsKey(postscriptName+"-Regular"))
            return postscriptNameCache.get(postscriptName+"-Regular").getTypeface();
        else{
            Log.w("Fonts", "Requested unknown font with PostScript name "+postscriptName );
            return Typeface.DEFAULT;
        }
    }

    /**
     * Picks the variant closest to the requested weight from the upright or italic array, which
     * must be sorted ascending; returns null only when that array is empty. With weights 300, 500
     * and 700: 400 gets 500, 450 gets 300, 600 gets 700, 800 gets 700 and an exact 500 gets 500.
     */
    private static FontVariant familyVariantWithSearchTerm(FontFamily family, FontSearchTerm term) {
        FontVariant[] variants = (term.italic ? family.italicVariants : family.normalVariants);
        FontVariant result = null;
        int matchingIndex;

        if (variants.length == 0) {
            Log.w("Fonts", "Font Family " + family.name + " has no variant with italic="+term.italic);
            return null;
        }
        //Since variants are sorted, we find the first one that's heavier than the requested weight
        for (matchingIndex =0; matchingIndex< variants.length; matchingIndex++) {
            if (variants[matchingIndex].weight >= term.weight)
                break;
        }

        if (matchingIndex== variants.length) { //Reached end of list, so all variants are lighter then the requested.
            // We select the heaviest
            result = variants[variants.length - 1];
        } else if (variants[matchingIndex].weight == term.weight) {//Exact match
            result = variants[matchingIndex];
        } else if (term.weight == 400 && variants[matchingIndex].weight == 500) // requested Regular, got Medium
            result = variants[matchingIndex];

        // For example 350 over weights 300 and 700 gives 300, while 200 over the same weights has
        // no lighter neighbour and gives 300 as the next heavier one.
        if (result == null) { //Have no exact match. matching index has the first item heavier than the requested weight
            //We choose the nearest lesser variant (favouring regular fonts). If there is no lighter font, we return the next heaviest
            if (term.weight <= 500 && matchingIndex > 0)
                result = variants[matchingIndex - 1];
            else
                result = variants[matchingIndex];
        }
        return result;
    }

    /**
     * Tries each family name in order, first as a library family and then, if that gave nothing,
     * as a PostScript name; the first hit ends the search. If no name matches, the system family
     * is searched with the same weight and style, and the choice is memoised under the term.
     */
    private static FontVariant fontWithSearchTerm(FontSearchTerm term) {
        //We save resolved search queries to avoid traversing datastructure all the time
        if (parsedQueryResolverCache.containsKey(term))
            return parsedQueryResolverCache.get(term);

        FontVariant variant = null;
        for (String family : term.families) {
            if(library.includedFamilies.containsKey(family)) {
                FontFamily fontFamily = library.includedFamilies.get(family);
                variant = familyVariantWithSearchTerm(fontFamily, term);
                if (variant != null)
                    break;
            }
            //If we don't find family, try full Postscript name
            if(postscriptNameCache.containsKey(family)) {
                // The term's weight is ignored here too; the named variant is returned as it is.
                variant = postscriptNameCache.get(family);
                //Font names tend to come without specifying italic or bold, so we ignore the 'italic' setting from the search term
                if(variant.italic!=term.italic)
                    Log.w("Fonts","Font chosen by PostScript name does not match the italic search term. Ignoring italic setting");
                break;
            }
        }
        if (variant == null){
            Log.w("Fonts","No matching family found for font search. Defaulting to system.");
            variant = familyVariantWithSearchTerm(library.includedFamilies.get(FontFamily.DEFAULT_NAME), term);
        }
        // Reached only if the system family lacks variants of the requested style; initBuiltins
        // gives it both upright and italic ones.
        if (variant == null)
            throw new AssertionError("System fonts not set up properly");

        // Fallbacks are memoised too, so a later identical term returns at once without the
        // warning.
        parsedQueryResolverCache.put(term, variant);
        return variant;
    }

    //This expects a font specification similar to the one one can find in the font shorthand of a CSS rule
    //It sadly does not parse all of the specification possibilities. Specifically, it does not do:
    //font-variant
    //font-stretch
    public static FontInfo fontWithCSSString(String string) {
        // Keyed by the exact string, so differences in spacing or case produce separate entries
        // and separate parses.
        if(queryResolverCache.containsKey(string))
            return queryResolverCache.get(string);

        Scanner scanner = new Scanner(string);
        //Set defaults per spec
        float weight = 400;
        boolean italic = false;
        // The scanner splits on whitespace at this stage, so each style or weight keyword must
        // stand alone.
        while (scanner.hasNext()) {
            String thisToken = scanner.next();
            switch (thisToken) {
                case "oblique":
                case "italic":
                    italic = true;
                    break;
                case "bold":
                    weight = 700;
                    break;
                case "small-caps":
                    //Currently not implemented
                    break;
                case "ultra-condensed":
                case "extra-condensed":
                case "condensed":
                case "semi-condensed":
                // normal is ignored, so it does not reset an earlier italic or bold token.
                case "normal":
                case "semi-expanded":
                case "expanded":
                case "extra-expanded":
                case "ultra-expanded":
                    //Not implemented
                    break;
                default:
                    //Font weight explicitly specified via 3 digits
                    if (thisToken.matches("\\d{3}")) {
                        weight = Float.parseFloat(thisToken);
                        break;
                    }
                    Matcher matcher = fontSizePattern.matcher(thisToken);
                    //Font size and line height
                    if (matcher.matches()) {
                        float size = (Float.parseFloat(matcher.group(1)));
                        if (matcher.group(2) != null)
                            Float.parseFloat(matcher.group(2));
                        ArrayList<String> families = new ArrayList<>();
                        // The remainder is split on commas, so family names may contain spaces;
                        // each piece is trimmed and unquoted if it is wholly quoted.
                        scanner.useDelimiter(",");
                        String familyString;
                        while (scanner.hasNext()) {
                            familyString = scanner.next().trim();
                            // An unquoted name, or one with unbalanced quotes, is kept as written
                            // after trimming.
                            matcher = quotedFamilyPattern.matcher(familyString);
                            if (matcher.matches())
                                if (matcher.group(1) != null)
                                    familyString = matcher.group(1).trim();
                                else
                                    familyString = matcher.group(2).trim();
                            families.add(familyString);
                        }
                        if (families.size() == 0) {
                            Log.w("Fonts", "Malformed font spec: no family names found after font size declaration");
                            return FontInfo.defaultInfo;
                        }

                        // The chosen variant's PostScript name and typeface go into the result,
                        // with the size passed through MiscUtils.dpToPixels.
                        FontVariant variant = fontWithSearchTerm(new FontSearchTerm(weight, italic, families));
                        FontInfo info = new FontInfo(variant.postscriptName, variant.getTypeface(), MiscUtils.dpToPixels(size));
                        // Only here is the raw string memoised, so malformed specs are parsed and
                        // logged again on each call.
                        queryResolverCache.put(string, info);
                        return info;
                    } else { //Unrecognised tokens are logged and skipped
                        Log.w("Fonts", "Malformed font spec: unrecognised token `" + thisToken + "` while parsing font style.");
                    }
                    break;
            }
        }
        // Reached when no token matched the size pattern, for example for bold serif.
        Log.w("Fonts", "Malformed font spec: `" + string + "`. Reached end of input before detecting a size definition!");
        return FontInfo.defaultInfo;
    }

    /**
     * Measures with a fresh Paint set to the font's typeface and size, then passes the width
     * through MiscUtils.pixelsToDP; letterSpacing is in Android's em units, and null leaves the
     * Paint default.
     */
    public static float widthOfString(String string, FontInfo font, Float letterSpacing ) {
        Paint paint = new Paint();
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);

        if (letterSpacing != null) {
            paint.setLetterSpacing(letterSpacing);
        }
        return MiscUtils.pixelsToDP(paint.measureText(string));
    }
    /**
     * The literal name undefined means no font and gives null; any other name goes through
     * getFont, so unknown names still yield Typeface.DEFAULT.
     */
    public static Typeface getTypeFaceFromPostscriptName(String postscriptName){
        if(!postscriptName.equals("undefined"))
            return getFont(postscriptName);
        else
            return null;
    }

    /**
     * Families keyed by lookup name; one family object may sit under several keys, as the system
     * family does under system and sans-serif.
     */
    public static class FontLibrary {
        Hashtable<String, FontFamily> includedFamilies = new Hashtable<>();

        public FontLibrary() {
        }

    }

    /**
     * Variants split into upright and italic arrays, each in ascending weight: init sorts families
     * read from the index, and the built-ins are listed in that order.
     */
    public static class FontFamily {
        public static final String DEFAULT_NAME = "system";
        FontVariant[] normalVariants;
        FontVariant[] italicVariants;
        @Expose(deserialize = false, serialize = false)
        boolean builtin = false;
        String name;

        FontFamily(String name, FontVariant[] normalVariants, FontVariant[] italicVariants) {
            this.name = name;
            this.normalVariants = normalVariants;
            this.italicVariants = italicVariants;
        }

        /**
         * Gson can use this no-argument constructor, so a family whose JSON lacks a variant array
         * keeps an empty one and the sort in init does not meet null.
         */
        public FontFamily() {
            this(null, new FontVariant[0], new FontVariant[0]);
        }
    }

    /**
     * Where a variant's typeface comes from: Android's built-in typefaces, the app's assets, or a
     * file in the fonts directory.
     */
    enum FontProvider {
        System, Asset, Bundle
    }

    private static class FontVariant implements Comparable<FontVariant> {
        String postscriptName;
        float weight;
        public boolean bold;
        public boolean italic;
        @Expose(deserialize = false, serialize = false)
        FontProvider provider = FontProvider.Bundle;
        @SuppressWarnings("FieldCanBeLocal")
        String fontSubfamily;
        String filename;
        @Expose(deserialize = false, serialize = false)
        private Typeface cachedTypeface;

        /**
         * System variants map their PostScript name to a base Android typeface and apply the bold
         * and italic flags as style, so the numeric weight is not used; any other name falls back
         * to DEFAULT.
         */
        void createTypeface() {
            switch (provider) {
                case System:
                    Typeface systemFont;
                    switch (postscriptName) {
                        case FontFamily.DEFAULT_NAME:
                            systemFont = Typeface.DEFAULT;
                            break;
                        case "serif":
                            systemFont = Typeface.SERIF;
                            break;
                        case "monospace":
                            systemFont = Typeface.MONOSPACE;
                            break;
                        default:
                            systemFont = Typeface.DEFAULT;
                            break;
                    }
                    cachedTypeface = Typeface.create(systemFont, (bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) :
                            (italic ? Typeface.ITALIC : Typeface.NORMAL)));
                    break;
                case Asset:
                    cachedTypeface = Typeface.createFromAsset(App.instance.getAssets(), FileUtils.resolve("fonts", this.filename));
                    break;
                case Bundle:
                    cachedTypeface = Typeface.createFromFile(FileUtils.resolve(FileUtils.fontsDirectory, this.filename));
                    break;
            }
        }

        /**
         * Builds the typeface on first request and reuses it afterwards, so a font file is read
         * only when its variant is actually used.
         */
        public Typeface getTypeface() {
            if (cachedTypeface == null) {
                createTypeface();
            }
            return cachedTypeface;
        }

        /**
         * Orders by weight with the difference rounded up, e.g. 400 against 700 gives -300; the
         * sort in init relies on this for ascending arrays.
         */
        @Override
        public int compareTo(FontVariant compare) {
            return (int) Math.ceil(this.weight - compare.weight);
        }

        /**
         * Two variants count as equal whenever their weights match, regardless of name or style.
         */
        @Override
        public boolean equals(Object compare) {
            if (compare == this)
                return true;
            if (!(compare instanceof FontVariant))
                return false;
            FontVariant comparedVariant = (FontVariant) compare;
            return this.weight == comparedVariant.weight;
        }

        /**
         * Builds a System-provider variant whose PostScript name is the family name, which
         * createTypeface switches on; no filename is set.
         */
        static FontVariant systemFontVariant(String name, float weight, boolean bold, boolean italic) {
            FontVariant variant = new FontVariant();
            variant.postscriptName = name;
            variant.weight = weight;
            variant.bold = bold;
            variant.italic = italic;
            variant.provider = FontProvider.System;
            return variant;
        }
    }

    /**
     * Result of fontWithCSSString: the chosen variant's PostScript name, its typeface and the
     * converted size; defaultInfo is returned for malformed specs.
     */
    public static class FontInfo {
        public static final FontInfo defaultInfo = new FontInfo("system", Typeface.DEFAULT, Dp.toPx(16.0));
        public final String name;
        public final Typeface typeface;
        public final float size;

        FontInfo(final String name, final Typeface typeface, final float size) {
            this.name = name;
            this.typeface = typeface;
            this.size = size;
        }
    }
}
