/*
 * Shows one single-line text input driven by a JavaScript section object, optionally paired with a
 * tappable action label that is hidden whenever the field holds text. createRootSectionView
 * creates the edit text and picks the root view: the bare edit text, or a relative-layout
 * container when extraActionText is non-empty. configure then reads the JS properties for margins,
 * height, alignment, padding, colours, keyboard type, length limit, initial answer, border and
 * secure entry, and applies them. Typing, focus and action taps go back to JS as textDidChange,
 * didBeginEditing and extraActionPressed calls, and the proxy lets JS set the text.
 * createRootSectionView must run before configure, since configure uses the edit text it creates.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.ext.TextFieldExtKt;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class TextFieldSection extends Section {
    /**
     * Field height in dp used whenever the JS section has no height property; configure and
     * updateSectionViewLayoutParams both fall back to it before converting to pixels.
     */
    public static final double DEFAULT_VIEW_HEIGHT_DP = 44;

    // True once the one-time view setup in configure has run.
    private Boolean mInitialized = false;
    /**
     * Left and right margins in pixels, converted from the JS leftMargin and rightMargin dp values
     * (default 0) on each configure call. updateSectionViewLayoutParams and
     * updateHorizontalMargins read these cached values, so they need configure to have run first.
     */
    private Float mLeftMarginPx;
    private Float mRightMarginPx;
    private AppCompatEditText mEditText;
    /**
     * Action label shown beside the input; it stays null unless the first configure call found an
     * extra action, so the watcher and the preset-answer step check for null before touching it.
     */
    private TextView mTextViewAction;
    /**
     * Whether extraActionText is non-null and non-empty, recomputed from the JS section in
     * createRootSectionView and again at the start of each configure. It decides whether sizes and
     * margins go on the container or on the edit text itself.
     */
    private Boolean mExtraActionEnabled;
    /**
     * Set to true by updateEditTextAlignment when align is right, which pins the action label to
     * the left edge instead of the right; nothing sets it back to false, so it stays true for
     * later calls.
     */
    private Boolean mEditTextContentAlignedEnd = false;




    /**
     * One shared watcher instance, so configure can remove and re-add it and the field never
     * carries it twice. Every edit forwards the full new text to JS, then shows the action label
     * only while the text is empty.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            dispatchTextDidChange(s.toString());
            // Set visibilities of underlying extra action TextView
            if(mTextViewAction != null) {
                if (s.toString().isEmpty()) {
                    mTextViewAction.setVisibility(View.VISIBLE);
                }else {
                    mTextViewAction.setVisibility(View.GONE);
                }
            }
        }
        @Override public void afterTextChanged(Editable s) {}
    };

    public TextFieldSection(Context context, JSObject jsSection, Float sectionWidth) {
        super(context, jsSection, sectionWidth);
    }

    @Override
    View createRootSectionView(Context context, final JSObject jsSection, Float viewHeight) {
        // Inflated with a null parent, so no layout params come from the XML root; the next line
        // supplies them.
        mEditText = (AppCompatEditText) LayoutInflater.from(context).inflate(R.layout.edit_text_layout, null);
        mEditText.setLayoutParams(createMarginLayoutParamsMatchWidthWrapHeight());

        // Check if extra action enabled
        updateValueOfExtraActionEnabled(jsSection);
        LogManager.log("createRootSectionView > mExtraActionEnabled = " + mExtraActionEnabled + ", for uuid = " + mUUID + ", mEditText = " + mEditText);

        // If an extra action button/view is present then,
        // Create a parent section to contain both the mEditText and the extra action button/view:
        if(mExtraActionEnabled){
            // The container starts empty; the edit text and action label are added to it by the
            // first configure call.
            return new TextFieldWithActionSectionView(context);
        }else {
            return mEditText;
        }
    }

    /**
     * A missing extraActionText and an empty one both count as no action.
     */
    private void updateValueOfExtraActionEnabled(JSObject jsSection) {
        String extraActionText = JSCoreBridge.getInstance().getStringOrNull(jsSection, "extraActionText");
        mExtraActionEnabled = ((extraActionText != null) && !extraActionText.equals(""));
    }


    @Override
    public void configure() {
        // A JSException thrown inside this block is printed and skips every step after the
        // throwing call, including super.configure().
        try {
            // Check if extra action enabled
            updateValueOfExtraActionEnabled(mJsSection);

            // Set margins in case they changed prior to the call to this configure function:
            mLeftMarginPx = Dp.toPx(JSCoreBridge.getInstance().getDouble(mJsSection,"leftMargin", 0d));
            mRightMarginPx = Dp.toPx(JSCoreBridge.getInstance().getDouble(mJsSection,"rightMargin", 0d));

            // Only do section initialisation on the first call to this configure method:
            if (!mInitialized) {
                // Runs before the action label is built, because mEditTextContentAlignedEnd
                // decides which side the label is pinned to.
                updateEditTextAlignment();

                // If an extra action button/view is present then,
                // Create a parent section to contain both the mEditText and the extra action button/view:
                LogManager.log("configure > mExtraActionEnabled = " + mExtraActionEnabled + ", for uuid = " + mUUID + ", mEditText = " + mEditText);
                if(mExtraActionEnabled){
                    // Read again here because the flag above keeps only whether the text exists,
                    // not the text itself.
                    final String extraActionText = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "extraActionText");

                    // Add the mEditText to the parent section view:
                    TextFieldWithActionSectionView containerLayout = (TextFieldWithActionSectionView) getSectionView();
                    // The cast holds when createRootSectionView also saw an extra action and
                    // returned the container, since that is what getSectionView() gives back.
                    containerLayout.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    containerLayout.setBackgroundResource(android.R.color.transparent);
                    // The edit text fills the container by being pinned to all four parent edges;
                    // the label is added after it and brought to front so it draws over the input.
                    containerLayout.addView(mEditText);

                    // Set mEditText constraints:
                    ViewExtKt.alightParentTopIs(mEditText,true);
                    ViewExtKt.alightParentBottomIs(mEditText,true);
                    ViewExtKt.alightParentLeftIs(mEditText,true);
                    ViewExtKt.alightParentRightIs(mEditText,true);

                    // Create the extra action button/view:
                    mTextViewAction = new TextView(getContext());
                    mTextViewAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(10f));
                    mTextViewAction.setText(extraActionText);
                    mTextViewAction.setGravity(Gravity.CENTER_VERTICAL);
                    mTextViewAction.setTextColor(Theme.sAccentColor);
                    mTextViewAction.setLetterSpacing(0.0875f);
                    mTextViewAction.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mTextViewAction.setTypeface(FontUtils.getFont(Theme.sBoldFont), Typeface.BOLD);
                    containerLayout.addView(mTextViewAction);
                    // Right-aligned input puts the label at the left edge, otherwise it sits at
                    // the right edge; clearing the opposite rule leaves only one horizontal
                    // anchor.
                    if(mEditTextContentAlignedEnd){
                        ViewExtKt.alightParentLeftIs(mTextViewAction,true);
                        ViewExtKt.alightParentRightIs(mTextViewAction,false);
                    }else{
                        ViewExtKt.alightParentRightIs(mTextViewAction,true);
                        ViewExtKt.alightParentLeftIs(mTextViewAction,false);
                    }
                    // 10dp margins on both sides keep the label off the container's edge whichever
                    // side it is pinned to, and the top and bottom rules stretch it to the full
                    // height.
                    ViewExtKt.updateRightMargin(mTextViewAction, Dp.toPxAsInt(10d));
                    ViewExtKt.updateLeftMargin(mTextViewAction, Dp.toPxAsInt(10d));
                    ViewExtKt.alightParentTopIs(mTextViewAction,true);
                    ViewExtKt.alightParentBottomIs(mTextViewAction,true);
                    mTextViewAction.bringToFront();

                    // Set up the extra action click listener:
                    mTextViewAction.setOnClickListener(view -> dispatchExtraActionPressed());
                }
            }
            // Set outside the branch so a field without an extra action is also marked done after
            // its first pass.
            mInitialized = true;

            // Set text size
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(16f));

            // Set text alignment
            mEditText.setSingleLine(true);
            // Called on every configure so a changed align value takes effect; on the first call
            // it repeats the earlier call.
            updateEditTextAlignment();


            // Set width & height
            Float viewHeightPx = Dp.toPx(JSCoreBridge.getInstance().getDouble(mJsSection, "height", DEFAULT_VIEW_HEIGHT_DP));

            // Update height of the mEditText itself:
            ViewExtKt.updateHeight(mEditText, viewHeightPx.intValue());
            // Margins go on whichever view is outermost, the container or the edit text.
            updateHorizontalMargins();
            // Width is the screen width minus both margins; with a 1080 px screen and 48 px on
            // each side the field gets 984 px.
            Float maxSectionWidthPx = ScreenUtils.getScreenSize(getContext()).getWidth() - mLeftMarginPx - mRightMarginPx;
            LogManager.log("configure middle > mExtraActionEnabled = " + mExtraActionEnabled + ", for uuid = " + mUUID + ", mEditText = " + mEditText);
            // With an action, the container carries size and margins and the edit text fills it;
            // without one, only the edit text width changes, its height having been set above.
            if(mExtraActionEnabled){

                // Update width/height of the containing layout (mEditText will be fill_parent):
                ViewExtKt.updateWidth(getSectionView(), maxSectionWidthPx.intValue());
                ViewExtKt.updateHeight(getSectionView(), viewHeightPx.intValue());

                // Set left & right margins of the containing layout:
                ViewExtKt.updateLeftMargin(getSectionView(), mLeftMarginPx.intValue());
                ViewExtKt.updateRightMargin(getSectionView(), mRightMarginPx.intValue());

            }else {
                // Set width of mEditText only:
                ViewExtKt.updateWidth(mEditText, maxSectionWidthPx.intValue());
            }

            // Set padding
            updateEditTextPadding(viewHeightPx.doubleValue());

            // Set text colour
            Integer textColor = JSCoreBridge.getInstance().getColor(mJsSection, "textColor", Theme.sTextColor);
            // textColor falls back to the theme text colour when the JS section does not set one.
            mEditText.setTextColor(textColor);

            // Set placeholder
            String placeholder = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "placeholder");
            // The placeholder colour is applied only when a placeholder is set, falling back to
            // the theme's faded colour.
            if (placeholder != null) {
                mEditText.setHint(placeholder);

                // Set placeholder text color
                Integer placeholderColor = JSCoreBridge.getInstance().getColor(mJsSection, "placeholderColor", Theme.sFadedColor );
                mEditText.setHintTextColor(placeholderColor);
            }

            // Set keyboard type
            String keyboardType = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "keyboardType");
            // Unknown keyboard types leave the input type as it is; a later secure setting
            // replaces whatever type is chosen here.
            if (keyboardType != null) {
                switch (keyboardType) {
                    case "email":
                        TextFieldExtKt.setInputTypeEmailAddress(mEditText);
                        break;
                    case "integer": {
                        TextFieldExtKt.setInputTypeInteger(mEditText);
                        break;
                    }
                    case "decimal": {
                        TextFieldExtKt.setInputTypeDecimal(mEditText);
                        break;
                    }
                }
            }

            // Set max character length
            Double maxLength = JSCoreBridge.getInstance().getDoubleOrNull(mJsSection, "maxLength");
            // maxLength arrives as a JS number and is truncated, so 10.9 becomes a limit of 10.
            if (maxLength != null) {
                TextFieldExtKt.setMaxCharacterLength(mEditText, maxLength.intValue());
            }

            // Add pre-set text if exists
            JSValue answer = JSCoreBridge.getInstance().invoke(mJsSection, "getAnswer");
            // An undefined answer leaves the current text in place. On the first configure the
            // watcher is not yet attached, so this setText sends no textDidChange and the label
            // visibility is set here directly; on later calls the watcher from the previous call
            // is still attached and does fire.
            if (!answer.isUndefined()) {
                mEditText.setText(answer.toString());
                if (mTextViewAction != null) {
                    mTextViewAction.setVisibility(answer.toString().isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            // Starts in the unfocused style; it runs after the height update above, which the
            // round style's corner radius reads.
            updateBorderStyle(false);

            // Check if entry is secure
            Boolean secure = JSCoreBridge.getInstance().getBooleanOrNull(mJsSection, "secure");
            // A missing secure value counts as false. When true, it overrides any keyboard type
            // set above with a text password type and masks the characters.
            if (secure != null && secure) {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Replaces any listener from a previous configure; gaining focus notifies JS before
            // the border switches to its active colour, and losing focus restores the inactive
            // colour.
            mEditText.setOnFocusChangeListener((view, focused) -> {
                if (focused) {
                    dispatchStartEditingEvent();
                }
                updateBorderStyle(focused);
            });

            // Removing first keeps repeated configure calls from stacking the same watcher
            // instance on the field.
            mEditText.removeTextChangedListener(mTextWatcher);
            mEditText.addTextChangedListener(mTextWatcher);


            // The base configure runs only after all field setup above completed without a
            // JSException.
            super.configure();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the same margins, height and width as configure from the cached margin fields and
     * the current JS height, without rebuilding any views.
     */
    @Override
    protected void updateSectionViewLayoutParams() {
        super.updateSectionViewLayoutParams();

        // Set left & right margins
        updateHorizontalMargins();

        // Set width & height
        Float viewHeightPx = Dp.toPx(JSCoreBridge.getInstance().getDouble(mJsSection, "height", DEFAULT_VIEW_HEIGHT_DP));

        // Update height of the mEditText itself:
        ViewExtKt.updateHeight(mEditText, viewHeightPx.intValue());

        Float maxSectionWidthPx = ScreenUtils.getScreenSize(getContext()).getWidth() - mLeftMarginPx - mRightMarginPx;
        LogManager.log("updateSectionViewLayoutParams > mExtraActionEnabled = " + mExtraActionEnabled + ", for uuid = " + mUUID + ", mEditText = " + mEditText);
        if(mExtraActionEnabled){

            // Update width/height of the containing layout (mEditText will be fill_parent):
            ViewExtKt.updateWidth(getSectionView(), maxSectionWidthPx.intValue());
            ViewExtKt.updateHeight(getSectionView(), viewHeightPx.intValue());

        }else {
            // Set width of mEditText only:
            ViewExtKt.updateWidth(mEditText, maxSectionWidthPx.intValue());
        }
    }

    @Override
    protected void updateSectionViewBackground() {
        // Intentionally empty: this section does not update the section view background
    }

    /**
     * Margins go on the outermost view: the edit text when it is the root, the container
     * otherwise, so they never land on the action label.
     */
    private void updateHorizontalMargins(){
        LogManager.log("updateHorizontalMargins > mExtraActionEnabled = " + mExtraActionEnabled + ", for uuid = " + mUUID + ", mEditText = " + mEditText);
        if(!mExtraActionEnabled) {
            // Don't modify the section view but edit text only:
            ViewExtKt.updateLeftMargin(mEditText, mLeftMarginPx.intValue());
            ViewExtKt.updateRightMargin(mEditText, mRightMarginPx.intValue());
        }else{
            // Modify the section view (not the edit text / extra action view):
            ViewExtKt.updateLeftMargin(getSectionView(), mLeftMarginPx.intValue());
            ViewExtKt.updateRightMargin(getSectionView(), mRightMarginPx.intValue());
        }
    }

    /**
     * Top padding scales with the height and bottom padding is zero, which pushes the text down
     * inside the field. Round borders use 27% of the height, others 19%; side padding is 4dp for
     * underline and full and 16dp otherwise. At 132 px tall, round gives (int)(0.27*132)=35 px and
     * underline gives (int)(0.19*132)=25 px.
     */
    private void updateEditTextPadding(Double viewLengthPx) {
        String borderStyle = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "borderStyle", "underline");

        float topPaddingFactor = 0.19f;
        if ("round".equals(borderStyle)) {
            topPaddingFactor = 0.27f;
        }

        int sidePadding = Dp.toPxAsInt(16d);
        if ("underline".equals(borderStyle) || "full".equals(borderStyle)) {
            sidePadding = Dp.toPxAsInt(4d);
        }

        int topPadding = 0;
        // A null height gives no top padding.
        if (viewLengthPx != null) {
            topPadding = (int) (topPaddingFactor * viewLengthPx);
        }
        mEditText.setPadding(sidePadding,
                topPadding,
                sidePadding,
                0);

    }

    /**
     * Unknown or missing align values leave the current gravity untouched, and every case keeps
     * the text at the top; only right alignment changes mEditTextContentAlignedEnd.
     */
    private void updateEditTextAlignment() {
        String alignment = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "align");
        if (alignment != null) {
            switch (alignment) {
                case "left": {
                    mEditText.setGravity(Gravity.TOP | Gravity.START);
                    break;
                }
                case "center": {
                    mEditText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    break;
                }
                case "right": {
                    mEditText.setGravity(Gravity.TOP | Gravity.END);
                    mEditTextContentAlignedEnd = true;
                    break;
                }
            }
        }
    }

    /**
     * full and underline both only tint the existing background, while round replaces the
     * background with a transparent drawable with a 1dp stroke. activeBorderColor falls back to
     * the same theme colour as borderColor, so without it focus shows no colour change; unknown
     * styles change nothing.
     */
    private void updateBorderStyle(Boolean focused) {
        String borderStyle = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "borderStyle", "underline");
        Integer inactiveColor = JSCoreBridge.getInstance().getColor(mJsSection, "borderColor", Theme.sLightBorderColor);
        Integer activeColor = JSCoreBridge.getInstance().getColor(mJsSection, "activeBorderColor", Theme.sLightBorderColor);
        Integer color = focused ? activeColor : inactiveColor;
        if (borderStyle != null) {
            switch (borderStyle) {
                case "full":
                case "underline":{
                    // Underline colour is set using the background tint:
                    ViewCompat.setBackgroundTintList(mEditText, ColorStateList.valueOf(color));
                    break;
                }
                case "round": {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.TRANSPARENT);
                    // Half the layout height gives fully rounded ends, so a 132 px field gets a 66
                    // px radius; the height comes from the layout params, so it must be set before
                    // this runs.
                    drawable.setCornerRadius(mEditText.getLayoutParams().height / 2f);
                    drawable.setStroke(Dp.toPxAsInt(1d), color);
                    mEditText.setBackground(drawable);
                    break;
                }
            }
        }
    }

    /**
     * Each dispatch calls the named function on the JS section object through the bridge;
     * textDidChange also passes the whole current text.
     */
    private void dispatchExtraActionPressed() {
        JSCoreBridge.getInstance().invoke(mJsSection, "extraActionPressed");
    }

    private void dispatchStartEditingEvent() {
        JSCoreBridge.getInstance().invoke(mJsSection, "didBeginEditing");
    }

    private void dispatchTextDidChange(String to) {
        JSCoreBridge.getInstance().invoke(mJsSection, "textDidChange", to);
    }

    /**
     * JS gets a proxy that adds setText on top of the base section proxy.
     */
    @Override
    protected SectionProxy getProxy(JSContext jsContext) throws JSException {
        return new TextFieldSectionProxy(jsContext);
    }

    class TextFieldSectionProxy extends SectionProxy implements TextFieldSectionJsExport {
        public TextFieldSectionProxy(JSContext jsContext) throws JSException {
            super(jsContext);
            // proxyMethods exposes the TextFieldSectionJsExport methods on this proxy to JS.
            JSCoreBridge.getInstance().proxyMethods(this, TextFieldSectionJsExport.class);
        }

        @Override
        public void setText(String text) {
            // Setting the text from JS runs any attached watcher, so JS also receives
            // textDidChange for the new value.
            mEditText.setText(text);
        }
    }


    /**
     * Container used when an extra action is enabled; it forwards its alpha, debug id and
     * tap-handler checks to the owning section.
     */
    private class TextFieldWithActionSectionView extends RelativeLayoutBase {
        public TextFieldWithActionSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return TextFieldSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return TextFieldSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return TextFieldSection.this.mTapHandlerAttached;
        }
    }
}
