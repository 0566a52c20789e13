/*
 * Shows a JavaScript section object as a TextView. It reads the text and its styling from the
 * object through JSCoreBridge, builds a centred SpannableStringBuilder, passes it to
 * SpannableStringUtils.fromInlineStyle and puts the result on the view. configure and the
 * JavaScript-facing proxy both run updateDisplay, so it can run many times on the same view.
 * mExtraBottomPadding keeps repeated runs from piling up padding. When the section is
 * interactable, tapping a link calls the object's "linkTapped" function with the link's URL.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.SpannableStringUtils;
import uk.co.norbenex.me_at.utils.SpannableStringUtils.ClickHandler;
import uk.co.norbenex.me_at.utils.SpannableStringUtils.LinkStyle;

public class TextSection extends Section {


    /**
     * Created in createRootSectionView. updateDisplay does nothing while it is still null.
     */
    private TextView mTextView;
    /**
     * Pixels of bottom padding added by the last updateDisplay call: 6dp in pixels after an
     * interactable run, 0 otherwise. The next call takes it off again before adding its own.
     */
    private int mExtraBottomPadding;

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float bleed) {
        mTextView = new TextView(context);
        mTextView.setLayoutParams(createMarginLayoutParamsMatchWidthWrapHeight());
        return mTextView;
    }

    public TextSection(Context context, JSObject jsSectionJs, Float bleed) {
        super(context, jsSectionJs, bleed);
    }

    @Override
    public void configure() {
        super.configure();
        try {
            // updateDisplay catches its own JSException, so a JavaScript error during configure is
            // logged there.
            updateDisplay();
        } catch (JSException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LogManager.log("TextSection.finalize is called!");
    }

    @Override
    public void updateDisplay() {
        try {
            if (mTextView == null) return;
            String text = JSCoreBridge.getInstance().get(mJsSection, "text").toString();
            // The raw, unstyled text is stored as a tag on the section view under section_content.
            mSectionView.setTag(R.id.section_content, text);
            // setHeight fixes both the minimum and maximum height, so empty text collapses the
            // view to 0. For non-empty text, the minimum height and line limit are reset so that
            // an earlier collapse does not stick.
            if (text.isEmpty())
                mTextView.setHeight(0);
            else {
                mTextView.setMinHeight(0);
                mTextView.setMaxLines(Integer.MAX_VALUE);
            }


            // The size defaults to 16 and goes through Dp.toPx before the rounding. For example,
            // if toPx gives 37.5, 37.5 / 2 = 18.75 rounds up to 19, which gives 38 px. A null
            // result leaves the view's current size in place.
            Double sizePt = JSCoreBridge.getInstance().getDoubleOrNull(mJsSection, "size", 16.0);
            if (sizePt != null) {
                // Rounded up to an even number of pixels
                float sizePx = (float) (Math.ceil(Dp.toPx(sizePt.floatValue()) / 2) * 2.0);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            }
            mTextView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);


            // This is a multiplier of the normal line height with no added pixels, so the default
            // 1.0 gives ordinary spacing.
            Double lineHeight = JSCoreBridge.getInstance().getDoubleOrNull(mJsSection,"lineHeight", 1.0);
            if (lineHeight != null)
                mTextView.setLineSpacing(0, lineHeight.floatValue());


            // Letter spacing on a TextView is in ems, and the kerning value is divided by 16 to
            // get it. For example, kerning 2 gives 0.125 em, and the default 0 gives none.
            Double kerning = JSCoreBridge.getInstance().getDoubleOrNull(mJsSection, "kerning", 0.0);
            if (kerning != null)
                mTextView.setLetterSpacing(kerning.floatValue() / 16.0f);


            // Defaults to 7 and is used only by fromInlineStyle below.
            Double paragraphSpacing = JSCoreBridge.getInstance().getDoubleOrNull(mJsSection,"paragraphSpacing", 7.0);


            // Stays null unless the JavaScript object defines bulletGlyph.
            String bulletGlyph = null;
            JSValue bulletGlyphJSValue = JSCoreBridge.getInstance().get(mJsSection, "bulletGlyph");
            if (!bulletGlyphJSValue.isUndefined()) {
                bulletGlyph = bulletGlyphJSValue.toString();
            }

            // Colours fall back to the theme accent and text colours. A null text colour leaves
            // the view's colour unchanged.
            Integer bulletColor = JSCoreBridge.getInstance().getColorOrNull(mJsSection, "bulletColor", Theme.sAccentColor);
            Integer textColor = JSCoreBridge.getInstance().getColorOrNull(mJsSection, "color", Theme.sTextColor);
            if (textColor != null)
                mTextView.setTextColor(textColor);


            boolean interactable = mJsSection.property("interactable").toBoolean();
            // Each margin is cut to a whole number of dp before it is turned into pixels.
            int left = (int) MiscUtils.dpToPixels(JSCoreBridge.getInstance().get(mJsSection, "leftMargin").toNumber().intValue());
            int right = (int) MiscUtils.dpToPixels(JSCoreBridge.getInstance().get(mJsSection, "rightMargin").toNumber().intValue());
            int top = Dp.toPxAsInt(6f);
            int bottom;

            // Bottom padding is read back from the view, less the 6dp added by an earlier call,
            // so its base value is kept. An
            // interactable section also gets 6dp above the text and 6dp more below.
            if (!interactable) {
                bottom = mTextView.getPaddingBottom() - mExtraBottomPadding;
                mTextView.setPadding(left, 0, right, bottom);
                mExtraBottomPadding = 0;
            } else {
                // Worked example: a base bottom padding of 20 px with a 6 px top gives padding 6
                // above and 26 below, and mExtraBottomPadding becomes 6. The next run reads 26 − 6
                // = 20 again.
                bottom = mTextView.getPaddingBottom() - mExtraBottomPadding;
                mTextView.setPadding(left, top, right, top + bottom);
                mExtraBottomPadding = top;
            }

            // fontFace may be a string naming one face, or an object with regular, bold, italic
            // and boldItalic entries. If it is a string, the bold and italic faces stay null. If
            // it is neither, all four come from the Theme fonts.
            JSValue fontJSvalue = JSCoreBridge.getInstance().get(mJsSection, "fontFace");
            Typeface regular = getTypeFaceFromJSValue(fontJSvalue);
            Typeface bold = null;
            Typeface italic = null;
            Typeface boldItalic = null;

            if (regular == null) {
                if (fontJSvalue.isObject()) {
                    JSObject fontDict = fontJSvalue.toObject();

                    regular = getTypeFaceFromJSValue(JSCoreBridge.getInstance().get(fontDict, "regular"));
                    bold = getTypeFaceFromJSValue(JSCoreBridge.getInstance().get(fontDict, "bold"));
                    italic = getTypeFaceFromJSValue(JSCoreBridge.getInstance().get(fontDict, "italic"));
                    boldItalic = getTypeFaceFromJSValue(JSCoreBridge.getInstance().get(fontDict, "boldItalic"));
                } else {
                    regular = getTypeFaceFromPostscriptName(Theme.sRegularFont);
                    bold = getTypeFaceFromPostscriptName(Theme.sBoldFont);
                    italic = getTypeFaceFromPostscriptName(Theme.sItalicFont);
                    boldItalic = getTypeFaceFromPostscriptName(Theme.sBoldItalicFont);
                }
            }

            mTextView.setTypeface(regular);

            // Every line of the text is centred by one AlignmentSpan that covers the whole length.
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            ssb.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0,                         /* start */
                ssb.length(), /* end */
                0                         /* flags */
            );

            // Not focusable, so taps do not focus the text view.
            mTextView.setFocusableInTouchMode(false);
            mTextView.setFocusable(false);

            ClickHandler handler = null;

            // Link style and colour are set only for interactable sections. The link colour starts
            // as the text colour and is replaced by a "linkColor" string if one is given. On
            // non-interactable runs, whatever values an earlier run left in these fields are still
            // passed on.
            if (interactable) {
                mTextView.setHighlightColor(Color.TRANSPARENT);
                mLinkStyle = getLinkStyleFromJSValue(JSCoreBridge.getInstance().get(mJsSection,"linkStyle"));
                mLinkColor = textColor;
                String linkColorString = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "linkColor");
                if (linkColorString != null) {
                    mLinkColor = MiscUtils.colorFromString(linkColorString);
                }
            }
            // Without a handler, link taps are not reported to JavaScript.
            if (interactable)
                handler = clickHandler;

            boolean hasHighlights = mJsSection.property("hasHighlights").toBoolean();

            // The return value is not used, so the spans this applies must land on ssb itself
            // before it is set on the view.
            SpannableStringUtils.fromInlineStyle(
                ssb,
                bold,
                italic,
                boldItalic,
                paragraphSpacing,
                bulletGlyph,
                interactable,
                mLinkColor,
                mLinkStyle,
                hasHighlights,
                bulletColor,
                handler
            );

            mTextView.setText(ssb);
            // LinkMovementMethod is what lets clickable spans in the text receive taps.
            if (interactable)
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (JSException jsException) {
            // A JavaScript error stops the update partway, so settings applied before it stay in
            // effect.
            jsException.printStackTrace();
            Log.e("TextUpdate", jsException.toString());
        }
    }


    /**
     * Only string values are looked up, treated as a PostScript font name. Any other value gives
     * null.
     */
    private Typeface getTypeFaceFromJSValue(JSValue jsValue) {
        if (jsValue.isString()) {
            String fontCSS = jsValue.toString();
            return getTypeFaceFromPostscriptName(fontCSS);
        }
        return null;
    }

    private Typeface getTypeFaceFromPostscriptName(String postScriptName) {
        return FontUtils.getTypeFaceFromPostscriptName(postScriptName);
    }

    /**
     * The proxy is how JavaScript reaches this section's updateDisplay.
     */
    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException {
        return new TextSectionProxy(context);
    }

    /**
     * The constructor registers the TextSectionJsExport methods through proxyMethods, so
     * JavaScript calls end up in the outer section.
     */
    class TextSectionProxy extends Section.SectionProxy implements TextSectionJsExport {

        public TextSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge.getInstance().proxyMethods(this, TextSectionJsExport.class);
        }

        @Override
        public void updateDisplay() {
            TextSection.this.updateDisplay();
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            LogManager.log("TextSectionProxy.finalize is called!");
        }
    }

    /**
     * Sends the tapped link's URL to the section object's "linkTapped" function.
     */
    ClickHandler clickHandler = new ClickHandler() {
        @Override
        public void onClick(String url) {
            JSCoreBridge.getInstance().invoke(mJsSection,"linkTapped", url);
        }
    };
    private LinkStyle mLinkStyle;
    private Integer mLinkColor;

    /**
     * A missing or non-string value gives underlined coloured links. "default" colours links
     * without underlining, "underline" underlines them too, and any other string gives
     * LinkStyle.NONE.
     */
    private LinkStyle getLinkStyleFromJSValue(JSValue jsValue) {
        if (jsValue.isUndefined() || !jsValue.isString()) {
            return SpannableStringUtils.LinkStyle.CHANGE_TEXT_COLOR_WITH_UNDERLINE;
        }
        String styleString = jsValue.toString();
        if (styleString.equals("default"))
            return LinkStyle.CHANGE_TEXT_COLOR_ONLY;
        else if (styleString.equals("underline"))
            return LinkStyle.CHANGE_TEXT_COLOR_WITH_UNDERLINE;

        return LinkStyle.NONE;
    }

}
