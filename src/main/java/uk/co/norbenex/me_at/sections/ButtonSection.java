/*
 * Maps a script-side button description onto an Android Button. configure reads width and height
 * in dp, text, font, font size, text colours and background colours from the script object and
 * applies them, with separate colours for the disabled state when the script supplies them. Taps
 * call the script's didGetTapped. A proxy forwards setEnabledAnimated and updateText from the
 * script to this section so the enabled state and label can change after configuration. btn is
 * created in createRootSectionView, so it exists before configure runs.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class  ButtonSection extends Section {
    /**
     * Used when the script gives no fontSize. setTextSize(float) treats the value as scaled
     * pixels.
     */
    private static final float DEFAULT_TEXT_SIZE = 18;
    Button btn;

    /**
     * Each tap is forwarded to the script object's didGetTapped method, with no arguments.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
            jsCoreBridge.invoke(mJsSection, "didGetTapped");
        }
    };

    public ButtonSection(Context context, JSObject jsSection, Float parentUsableWidth) {
        super(context, jsSection, parentUsableWidth);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float parentUsableWidth) {
        // Kept in btn as well as returned, so configure and the proxy methods can use the Button
        // type directly.
        btn = new Button(context);
        return btn;
    }

    @Override
    public void configure() {
        super.configure();
        View mView = getSectionView();

        mView.setBackgroundColor(Color.TRANSPARENT);
        float width = mJsSection.property("width").toNumber().floatValue();
        float height = mJsSection.property("height").toNumber().floatValue();
        // Casting truncates any fractional pixel.
        int widthPx = (int) MiscUtils.dpToPixels(width);
        int heightPx = (int) MiscUtils.dpToPixels(height);
        String text = mJsSection.property("text").toString();

        // Disable the default all-caps transformation of the button text
        btn.setTransformationMethod(null);
        // Params already set by a parent are reused so their type and margins survive. Only a view
        // without params gets plain MarginLayoutParams.
        ViewGroup.LayoutParams buttonLayoutParams = btn.getLayoutParams();

        if (buttonLayoutParams == null) {
            buttonLayoutParams = new ViewGroup.MarginLayoutParams(widthPx, heightPx);
        } else {
            buttonLayoutParams.width = widthPx;
            buttonLayoutParams.height = heightPx;
        }

        // Horizontal centring is applied only when the params are LinearLayout params, the one
        // type here that carries gravity.
        if (buttonLayoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams)buttonLayoutParams).gravity = Gravity.CENTER_HORIZONTAL;
        }
        btn.setLayoutParams(buttonLayoutParams);

        btn.setText(text);
        JSValue fontValue = mJsSection.property("font");
        if (!fontValue.isUndefined()) {
            btn.setTypeface(FontUtils.getFont(fontValue.toString()));
        }
        JSValue fontSizeValue = mJsSection.property("fontSize");
        btn.setTextSize(fontSizeValue.isUndefined() ? DEFAULT_TEXT_SIZE : fontSizeValue.toNumber().floatValue());
        JSValue textColor = mJsSection.property("textColor");
        if (!textColor.isUndefined()) {
            JSValue disabledTextColor = mJsSection.property("disabledTextColor");
            // The disabled text colour only takes effect when textColor is also present. Without
            // textColor neither colour is applied.
            if (!disabledTextColor.isUndefined()) {
                int textColorInt = MiscUtils.colorFromString(textColor.toString());
                int disabledTextColorInt = MiscUtils.colorFromString(disabledTextColor.toString());
                // ColorStateList uses the first matching entry. The negated state_enabled entry
                // matches a disabled button and the empty set matches everything else, so the
                // disabled entry must come first.
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{}
                        },
                        new int[]{
                                disabledTextColorInt,
                                textColorInt
                        }
                );
                btn.setTextColor(colorStateList);
            } else {
                btn.setTextColor(MiscUtils.colorFromString(textColor.toString()));
            }
        }
        JSValue backgroundColor = mJsSection.property("backgroundColor");
        if (!backgroundColor.isUndefined()) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            JSValue cornerRadius = mJsSection.property("cornerRadius");
            if (!cornerRadius.isUndefined()) {
                // The radius is passed to GradientDrawable as given, in pixels, without the dp
                // conversion used for width and height.
                shape.setCornerRadius(cornerRadius.toNumber().floatValue());
            }
            shape.setColor(MiscUtils.colorFromString(backgroundColor.toString()));

            JSValue disabledBackgroundColor = mJsSection.property("disabledBackgroundColor");
            if (!disabledBackgroundColor.isUndefined()) {
                GradientDrawable shapeDisabled = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                if (!cornerRadius.isUndefined()) {
                    shapeDisabled.setCornerRadius(cornerRadius.toNumber().floatValue());
                }
                shapeDisabled.setColor(MiscUtils.colorFromString(disabledBackgroundColor.toString()));

                // StateListDrawable also uses the first match, so the disabled shape is added
                // before the wildcard entry.
                final StateListDrawable selector = new StateListDrawable();
                selector.addState(new int[] {-android.R.attr.state_enabled}, shapeDisabled);
                selector.addState(StateSet.WILD_CARD, shape);
                btn.setBackground(selector);
            } else {
                btn.setBackground(shape);
            }
        }

        JSValue jsInitiallyEnabled = mJsSection.property("initiallyEnabled");
        // An undefined initiallyEnabled converts to false in JavaScript, so the button starts
        // disabled unless the script sets a truthy value.
        if (!jsInitiallyEnabled.toBoolean()) {
            btn.setEnabled(false);
        }
        btn.setOnClickListener(onClick);

    }

    void setEnabledAnimated(boolean enabled, boolean animated) {
        btn.setEnabled(enabled);
    }

    void updateText() {
        // Rereads the text from the script object, so the script sets its text property first and
        // then calls this.
        btn.setText(mJsSection.property("text").toString());
    }

    @Override
    protected Section.SectionProxy getProxy(JSContext context) throws JSException {
        return new ButtonProxy(context);
    }

    interface ButtonJSExport extends JsExport {
        void setEnabledAnimated(Boolean sender, Boolean animated);
        void updateText();
    }

    /**
     * Proxy handed to the script side. Its export methods forward straight to the enclosing
     * section.
     */
    class ButtonProxy extends Section.SectionProxy implements ButtonJSExport {
        public ButtonProxy(JSContext context) throws JSException {
            super(context);
            // Registers this proxy with the bridge for the methods declared on ButtonJSExport.
            JSCoreBridge.getInstance().proxyMethods(this, ButtonJSExport.class);
        }

        @Override
        public void setEnabledAnimated(Boolean sender, Boolean animated) {
            ButtonSection.this.setEnabledAnimated(sender, animated);
        }

        @Override
        public void updateText() {
            ButtonSection.this.updateText();
        }
    }

}
