/*
 * A text-entry section built on an AppCompatEditText. It is inflated from the notebook layout when
 * "drawNotebookLines" is true and from the plain layout otherwise. configure reads the JavaScript
 * object's properties (size, margins, colours, placeholder, keyboard type, length limit, saved
 * answer, border, autosize, font, spacing, notebook lines) and applies them to the field. Focusing
 * the field calls "didBeginEditing", and every edit sends the full text to "textDidChange". The
 * proxy lets JavaScript replace the text through setText.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.ext.TextFieldExtKt;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;
import uk.co.norbenex.me_at.view.NotebookEditText;

public class TextViewSection extends Section {

    public static final double BACKGROUND_BORDER_WIDTH_DP = 1;
    public static final double BACKGROUND_CORNER_RADIUS_DP = 4;
    /**
     * Vertical offset of the notebook lines, in dp.
     */
    public static final double NOTEBOOK_LINES_VERTICAL_OFFSET_DP = 6;
    public static final double DEFAULT_VIEW_HEIGHT_DP = 50;
    public static final double NOTEBOOK_LINE_WIDTH_DP = 1;
    /**
     * Side padding in notebook mode. Half of it is also used as the notebook lines' horizontal
     * out-shift.
     */
    public static final double NOTEBOOK_TEXT_HORIZONTAL_PADDING_DP = 8;

    private AppCompatEditText mEditText;

    /**
     * Decides which layout is inflated. configure reads it again, but the view is not re-inflated.
     */
    private Boolean mNotebookMode = false;

    public TextViewSection(Context context, JSObject jsSectionJs, Float bleed) {
        super(context, jsSectionJs, bleed);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSectionJs, Float bleed) {
        // The mode has to be known before inflating because it picks the layout.
        updateNoteBookModeValue(jsSectionJs);

        LayoutInflater inflater = LayoutInflater.from(context);

        if (mNotebookMode) {
            // Inflated with no parent, so layout params are set on the next line by hand.
            mEditText = (AppCompatEditText) inflater.inflate(R.layout.notebook_edit_text_layout, null);
        } else {
            mEditText = (AppCompatEditText) inflater.inflate(R.layout.edit_text_layout, null);
        }
        mEditText.setLayoutParams(createMarginLayoutParamsMatchWidthWrapHeight());

        return mEditText;
    }

    private void updateNoteBookModeValue(JSObject jsSection) {
        mNotebookMode = mJSCoreBridge.getBoolean(jsSection, "drawNotebookLines", false);
    }

    @Override
    public void configure() {
        // A mode that changes after inflation only affects padding and the notebook setup, which
        // the NotebookEditText check below guards.
        updateNoteBookModeValue(mJsSection);

        mEditText.setFocusableInTouchMode(true);

        // This 16dp size is replaced later by the font info's size.
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(16f));

        mEditText.setSingleLine(false);
        mEditText.setHorizontallyScrolling(false);
        mEditText.setVerticalScrollBarEnabled(true);

        updateEditTextAlignment();

        // Height defaults to 50dp. For example, at 2 px per dp the field is 100 px tall.
        float viewHeightPx = Dp.toPx(mJSCoreBridge.getDouble(mJsSection, "height", DEFAULT_VIEW_HEIGHT_DP));
        ViewExtKt.updateHeight(mEditText, (int) viewHeightPx);

        float leftMarginPx = Dp.toPx(mJSCoreBridge.getDouble(mJsSection, "leftMargin", 0.));
        ViewExtKt.updateLeftMargin(mEditText, (int) leftMarginPx);

        float rightMarginPx = Dp.toPx(mJSCoreBridge.getDouble(mJsSection, "rightMargin", 0.));
        ViewExtKt.updateRightMargin(mEditText, (int) rightMarginPx);

        // Width is the screen width minus both margins. For example, 1080 − 42 − 42 gives 996 px.
        float widthPx = ScreenUtils.getScreenSize(getContext()).getWidth() - leftMarginPx - rightMarginPx;
        ViewExtKt.updateWidth(mEditText, (int) widthPx);

        Integer textColor = mJSCoreBridge.getColor(mJsSection, "textColor", Theme.sTextColor);
        mEditText.setTextColor(textColor);

        String placeholder = mJSCoreBridge.getStringOrNull(mJsSection, "placeholder");
        if (placeholder != null) {
            mEditText.setHint(placeholder);
            // The placeholder colour is applied only when a placeholder exists.
            Integer placeholderColor = mJSCoreBridge.getColor(mJsSection, "placeholderColor", Theme.sFadedColor);
            mEditText.setHintTextColor(placeholderColor);
        }

        String keyboardType = mJSCoreBridge.getStringOrNull(mJsSection, "keyboardType");
        if (keyboardType != null) {
            // Any other keyboard type leaves the input type as it is.
            switch (keyboardType) {
                case "integer":
                    TextFieldExtKt.setInputTypeInteger(mEditText);
                    break;
                case "decimal":
                    TextFieldExtKt.setInputTypeDecimal(mEditText);
                    break;
                case "email":
                    TextFieldExtKt.setInputTypeEmailAddress(mEditText);
                    break;
            }
        }

        Double maxLength = mJSCoreBridge.getDoubleOrNull(mJsSection, "maxLength");
        if (maxLength != null) {
            // A fractional maxLength is cut down, so 10.7 allows 10 characters.
            TextFieldExtKt.setMaxCharacterLength(mEditText, maxLength.intValue());
        }

        // Only a string answer is shown. On the first configure the text watcher is not yet
        // attached, so this does not send textDidChange. On later runs the watcher is still
        // attached and does send it.
        JSValue answerJSValue = mJSCoreBridge.invoke(mJsSection, "getAnswer");
        if (!answerJSValue.isUndefined() && answerJSValue.isString()) {
            mEditText.setText(answerJSValue.toString());
        }

        Integer backgroundColor = mJSCoreBridge.getColorOrNull(mJsSection, "backgroundColor");
        boolean hideBorder = mJSCoreBridge.getBoolean(mJsSection, "hideBorder", false);

        // With the border hidden, the fill is backgroundColor or fully transparent. With the
        // border shown, the fill is always transparent and backgroundColor is ignored, and a
        // rounded 4dp frame is drawn with a 1dp stroke.
        if (hideBorder) {
            GradientDrawable backgroundDraw = new GradientDrawable();
            backgroundDraw.setColor(backgroundColor != null ? backgroundColor : 0x00000000 );
            mEditText.setBackground(backgroundDraw);
        } else {
            Integer borderColor = mJSCoreBridge.getColor(mJsSection, "borderColor", Theme.sFadedColor);

            GradientDrawable backgroundDraw = new GradientDrawable();
            backgroundDraw.setColor(0x00000000);
            backgroundDraw.setCornerRadius(Dp.toPx(BACKGROUND_CORNER_RADIUS_DP));
            backgroundDraw.setStroke(Dp.toPxAsInt(BACKGROUND_BORDER_WIDTH_DP), borderColor);
            mEditText.setBackground(backgroundDraw);
        }

        Boolean hasAutosize = mJSCoreBridge.getBoolean(mJsSection, "autosize", false);
        // With autosize, the configured height becomes a minimum and the view grows with its
        // content.
        if (hasAutosize) {
            mEditText.setMinHeight((int) viewHeightPx);
            ViewGroup.LayoutParams layoutParams = mEditText.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mEditText.setLayoutParams(layoutParams);
        }

        String fontCss = mJSCoreBridge.getStringOrNull(mJsSection, "font");
        FontUtils.FontInfo fontInfo = FontUtils.FontInfo.defaultInfo;
        if (fontCss != null) {
            // A CSS font string is parsed into a face and size. Without one, the default info is
            // used. Either way, its size replaces the earlier 16dp.
            fontInfo = FontUtils.fontWithCSSString(fontCss);
        }
        mEditText.setTypeface(fontInfo.typeface);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontInfo.size);

        float lineSpacingPx = Dp.toPx(mJSCoreBridge.getDouble(mJsSection, "extraLineSpace", 0.0));
        // extraLineSpace is added in pixels per line, with the spacing multiplier kept at 1.
        mEditText.setLineSpacing(lineSpacingPx, 1);

        // Top padding is 10dp, the sides are 8dp in notebook mode or 14dp otherwise, and the
        // bottom is 0.
        int topPadding = Dp.toPxAsInt(10.);
        double innerMargin = mNotebookMode ? NOTEBOOK_TEXT_HORIZONTAL_PADDING_DP : 14.0;
        int sidePadding = Dp.toPxAsInt(innerMargin);
        int leftPadding = sidePadding;
        int rightPadding = sidePadding;

        mEditText.setPadding(leftPadding, topPadding, rightPadding, 0);

        // The instanceof check also covers notebook mode being turned on after the plain layout
        // was inflated.
        if (mNotebookMode && mEditText instanceof NotebookEditText) {

            Integer linesColor = mJSCoreBridge.getColor(mJsSection, "notebookLinesColor", Theme.sFadedColor);
            float linesWidthPx = Dp.toPx(mJSCoreBridge.getDouble(mJsSection, "notebookLinesWidth", NOTEBOOK_LINE_WIDTH_DP));
            ((NotebookEditText) mEditText).setNotebookLineWidth(linesWidthPx);
            ((NotebookEditText) mEditText).setNotebookLineColor(linesColor);
            ((NotebookEditText) mEditText).setLinesHorizontalOutShift(
                Dp.toPxAsInt(NOTEBOOK_TEXT_HORIZONTAL_PADDING_DP) / 2f
            );
            ((NotebookEditText) mEditText).setLinesVerticalOffset(
                    Dp.toPxAsInt(NOTEBOOK_LINES_VERTICAL_OFFSET_DP)
            );
            mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        // Any earlier focus listener is replaced, so the begin-editing event is sent only once per
        // gain of focus.
        mEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) dispatchStartEditingEvent();
        });

        // Removing the watcher before adding it keeps repeated configure calls from stacking
        // watchers and sending duplicate events.
        mEditText.removeTextChangedListener(mTextWatcher);
        mEditText.addTextChangedListener(mTextWatcher);
        super.configure();
    }

    /**
     * Only onTextChanged acts. It sends the whole current text on every change, not just the
     * changed part.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dispatchTextDidChange(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * A missing or unrecognised "align" leaves the current gravity. Each recognised option keeps
     * the text top-aligned.
     */
    private void updateEditTextAlignment() {
        String align = mJSCoreBridge.getStringOrNull(mJsSection, "align");
        if (align != null) {
            switch (align) {
                case "center":
                    mEditText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    break;
                case "left":
                    mEditText.setGravity(Gravity.TOP | Gravity.START);
                    break;
                case "right":
                    mEditText.setGravity(Gravity.TOP | Gravity.END);
                    break;
            }
        }
    }

    private void dispatchStartEditingEvent() {
        mJSCoreBridge.invoke(mJsSection, "didBeginEditing");
    }

    private void dispatchTextDidChange(String newText) {
        mJSCoreBridge.invoke(mJsSection, "textDidChange", newText);
    }

    /**
     * Overridden empty so the base class's version does not run, and the background set in
     * configure stays.
     */
    @Override
    protected void updateSectionViewBackground() {
        // intentionally empty
    }

    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException {
        return new TextViewSectionProxy(context);
    }

    class TextViewSectionProxy extends SectionProxy implements TextViewSectionJsExport {

        public TextViewSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            mJSCoreBridge.proxyMethods(this, TextViewSectionJsExport.class);
        }

        @Override
        public void setText(String text) {
            // Once configure has attached the watcher, this also reports the new text through
            // textDidChange.
            mEditText.setText(text);
        }
    }
}
