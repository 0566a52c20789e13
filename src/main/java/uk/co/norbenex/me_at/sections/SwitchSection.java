/*
 * Presents a SwitchCompat bound to a script section. configure sets its first checked state from
 * "_isOn" when that property exists, otherwise from "default". It then applies an optional "color"
 * and forwards user toggles to the script's "didChange". setValue, which script reaches through
 * SwitchSectionProxy, changes the state in code, and the mIsChangingByDeveloper flag stops that
 * change from being reported back to didChange.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.ext.SwitchCompatExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class SwitchSection extends Section implements SwitchSectionJsExport {

    /**
     * True only during setValue, so the checked-change listener can tell a change made in code
     * from a user tap.
     */
    private boolean mIsChangingByDeveloper = false;

    public SwitchSection(Context context, JSObject jsSection, Float requiredWidth) {
        super(context, jsSection, requiredWidth);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float requiredWidth) {
        return new SwitchCompat(context);
    }

    @Override
    public SwitchCompat getSectionView() {
        return (SwitchCompat) super.getSectionView();
    }

    @Override
    public void configure() {
        try {
            final ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            final SwitchCompat view = getSectionView();
            view.setLayoutParams(layoutParams);
            Boolean jsDefault = JSCoreBridge.getInstance().get(mJsSection, "default").toBoolean();
            // "_isOn" takes precedence over "default" whenever the section has it.
            boolean defaultIsOn = JSCoreBridge.getInstance().has(mJsSection, "_isOn") ? JSCoreBridge.getInstance().get(mJsSection, "_isOn").toBoolean() : jsDefault;
            view.setChecked(defaultIsOn);
            view.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Changes made through setValue are not echoed back to the script.
                if (mIsChangingByDeveloper) {
                    return;
                }
                JSCoreBridge.getInstance().invoke(mJsSection, "didChange", isChecked);
            });

            //noinspection resource
            final JSValue color = JSCoreBridge.getInstance().get(mJsSection, "color");
            // When color is undefined, the switch keeps its default tint. Otherwise the string is
            // parsed into a colour int.
            if(!color.isUndefined()) {
                int intColor = MiscUtils.colorFromString(color.toString());
                SwitchCompatExtKt.updateColor(view, App.instance, intColor);
            }
            super.configure();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setValue(Boolean value) {
        // Raised before setChecked so the listener sees it and skips didChange.
        mIsChangingByDeveloper = true;
        // The listener runs synchronously inside setChecked, so the flag is cleared right after it.
        try {
            getSectionView().setChecked(value);
        } finally {
            mIsChangingByDeveloper = false;
        }
    }

    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException  {
        return new SwitchSectionProxy(context);
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Exposes setValue to script. proxyMethods registers the interface's methods on this proxy,
     * and each call is forwarded to the enclosing section.
     */
    class SwitchSectionProxy extends SectionProxy implements SwitchSectionJsExport {
        public SwitchSectionProxy(JSContext context) throws JSException {
            super(context);
            JSCoreBridge.getInstance().proxyMethods(this, SwitchSectionJsExport.class);
        }

        @Override
        public void setValue(Boolean value) {
            SwitchSection.this.setValue(value);
        }
    }
}
