/*
 * Lets the user pick an hours-and-minutes duration on two number wheels and reports it to the JS
 * section in seconds. configure builds the wheels, seeds them from the JS answer, then the
 * default, then zero, and recolours them. From then on a single shared change listener sends the
 * combined total to didSelectDuration whenever either wheel moves. JavaScript can reposition the
 * wheels through the proxy's setDurationAnimated, which does not send a value back.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.managers.LogManager;

public class DurationPickerSection extends Section {

    private static final int BACKGROUND_COLOR = Color.WHITE;
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;

    /**
     * Horizontal root so the inflated hour and minute pickers sit side by side.
     */
    @Override
    View createRootSectionView(Context context, JSObject p, Float notchSize) {
        DurationPickerSectionView durationPickerSectionView = new DurationPickerSectionView(context);
        durationPickerSectionView.setOrientation(LinearLayout.HORIZONTAL);

        return durationPickerSectionView;
    }

    @Override
    public DurationPickerSectionView getSectionView() {
        return (DurationPickerSectionView) super.getSectionView();
    }

    public DurationPickerSection(Context context, JSObject section, Float notchSize) {
        super(context, section, notchSize);
    }

    @Override
    public void configure() {
        super.configure();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is attached to the section view, which lets the picker lookups below find
        // their views.
        inflater.inflate(R.layout.duration_picker, getSectionView());

        mHourPicker = getSectionView().findViewById(R.id.hourPicker);
        mMinutePicker = getSectionView().findViewById(R.id.minutePicker);

        // init hour picker
        mHourPicker.setMinValue(0);
        // Range is set before the initial value is applied at the end of configure, so setValue
        // works within 0–23.
        mHourPicker.setMaxValue(23);
        mHourPicker.setBackgroundColor(BACKGROUND_COLOR);
        // Only the selected row carries a unit; neighbouring rows show bare numbers.
        mHourPicker.setFormatter(value -> {
            if(mHourPicker.getValue() == value) { // actual selected
                // Example: 1 gives "1 hour", while 0 and 2 give "0 hours" and "2 hours".
                boolean appendSuffix = value != 1; // unless exactly 1 hour, adds an "s" to the result
                return value + " hour" + (appendSuffix ? "s" : "");
            }
            return String.valueOf(value);
        });
        mHourPicker.setOnValueChangedListener(mOnValueChangedListener);

        // init minute picker
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setBackgroundColor(BACKGROUND_COLOR);
        mMinutePicker.setFormatter(value -> {
            if(mMinutePicker.getValue() == value) { // actual selected
                return value + " min";
            }
            return String.valueOf(value);
        });
        mMinutePicker.setOnValueChangedListener(mOnValueChangedListener);

        // init default value
        setDurationAnimated(getInitialSelectedValue());

        // clears the input filters of the pickers' text fields
        disableTappingOnEntry();

        // Uses the JS "color" property, defaulting to black, for both the text field and the wheel
        // of each picker.
        int textColor = mJSCoreBridge.getColor(mJsSection, "color", Color.BLACK);
        setPickerTextColor(mHourPicker, textColor);
        setPickerTextColor(mMinutePicker, textColor);
    }

    /**
     * Shared by both pickers; it reads both current values instead of newVal, so it always reports
     * the full total. Example: 2 h 30 min gives 30*60 + 2*3600 = 9000.0 seconds.
     */
    private final NumberPicker.OnValueChangeListener mOnValueChangedListener = (picker, oldVal, newVal) -> {
        double duration = (mMinutePicker.getValue() * 60.0) + (mHourPicker.getValue() * 3600.0);
        mJSCoreBridge.invoke(mJsSection, "didSelectDuration", duration);
    };

    /**
     * Starting value in seconds: the JS getAnswer result if defined, else the "default" property,
     * else 0.
     */
    private double getInitialSelectedValue() {
        JSValue answer = mJSCoreBridge.invoke(mJsSection, "getAnswer");
        if (answer != null && !answer.isUndefined()) {
            return answer.toNumber();
        }

        JSValue defaultValue = mJSCoreBridge.get(mJsSection, "default");

        if(defaultValue != null && !defaultValue.isUndefined()) {
            return defaultValue.toNumber();
        }
        return 0;
    }

    /**
     * Reaches each picker's private mInputText field by reflection and replaces its filters with
     * an empty array; if the field is absent or inaccessible, the error is printed and the filters
     * are left as they were.
     */
    private void disableTappingOnEntry() {
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText  = (EditText) f.get(mHourPicker);
            if(inputText != null) {
                inputText.setFilters(new InputFilter[0]);
            }
            inputText  = (EditText) f.get(mMinutePicker);
            if(inputText != null) {
                inputText.setFilters(new InputFilter[0]);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recolours the picker's EditText children and, through the private mSelectorWheelPaint field,
     * the paint for the wheel rows; invalidate forces a redraw with the new paint.
     */
    private void setPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(color);
            }
            // Because this block sits inside the loop, it runs once per child and not at all for a
            // picker with no children; failures are logged, not thrown.
            try {
                Field selectorWheelPaintField = numberPicker.getClass()
                        .getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                Paint selectorWheelPaint = ((Paint) selectorWheelPaintField.get(numberPicker));
                if(selectorWheelPaint != null) {
                    selectorWheelPaint.setColor(color);
                }
                numberPicker.invalidate();
            } catch (Exception e) {
                LogManager.logException(e);
            }
        }
    }

    /**
     * Converts seconds to wheel positions; fractional seconds are dropped by longValue, and
     * duration must be non-null.
     */
    public void setDurationAnimated(Double duration) {
        long durationSeconds = duration.longValue();
        // setValue(int) doesn't trigger `didSelectDuration`
        int minute = (int)((durationSeconds / 60) % 60);
        // Hours are not reduced modulo 24: 9000 seconds gives 150 minutes, so minute 30 and hour
        // 2.
        int hour = (int)((durationSeconds / (60 * 60)));
        mHourPicker.setValue(hour);
        mMinutePicker.setValue(minute);
    }

    @Override
    protected SectionProxy getProxy(JSContext mJSContext) throws JSException {
        return new DurationPickerProxy(mJSContext);
    }

    /**
     * JavaScript-facing proxy; its constructor registers the DurationPickerSectionJsExport methods
     * so scripts can set the wheels.
     */
    public class DurationPickerProxy extends SectionProxy implements DurationPickerSectionJsExport {

        public DurationPickerProxy(JSContext mJSContext) throws JSException {
            super(mJSContext);
            mJSCoreBridge.proxyMethods(this, DurationPickerSectionJsExport.class);
        }

        @Override
        public void setDurationAnimated(Double duration) {
            DurationPickerSection.this.setDurationAnimated(duration);
        }
    }

    /**
     * Root view of the section; it answers the base layout's abstract queries from the enclosing
     * section's state.
     */
    private class DurationPickerSectionView extends LinearLayoutBase {

        public DurationPickerSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return DurationPickerSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return DurationPickerSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return DurationPickerSection.this.mTapHandlerAttached;
        }
    }
}
