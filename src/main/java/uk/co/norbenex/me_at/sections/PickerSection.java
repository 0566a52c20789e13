/*
 * Shows a section's options in a dropdown spinner whose labels come from the script's
 * displayOptions, while each position stands for the matching entry in reportOptions. configure
 * reads both lists, builds the adapter, restores the stored answer or the default, and then
 * attaches the selection listener. From then on each selection change sends the adapter position
 * to the script's didSelectOptionWithIndex. The script can move the selection through the proxy's
 * setSelectedIndexAnimated.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;

public class PickerSection extends Section {

    private AppCompatSpinner mSpinner;

    /**
     * Used both to tint the spinner's background and as the colour of every item's text.
     */
    private static final int TEXT_COLOR = Color.DKGRAY;

    private final AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LogManager.log("onItemSelected with position = " + position);
            // The adapter position indexes both option lists, so the script gets the same index
            // for the label and its report value.
            JSCoreBridge.getInstance().invoke(PickerSection.this.mJsSection, "didSelectOptionWithIndex", position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    public PickerSection(Context context, JSObject jsSection, Float requriedWidth) {
        super(context, jsSection, requriedWidth);
    }

    @Override
    View createRootSectionView(Context context, JSObject section, Float requriedWidth) {
        mSpinner = new AppCompatSpinner(context);
        // Width comes from Section.getJsWidthOrRequiredWidthOrScreenWidth and is truncated to
        // whole pixels; the height fills the parent.
        float width = Section.getJsWidthOrRequiredWidthOrScreenWidth(section, requriedWidth, context);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams((int) width, ViewGroup.LayoutParams.MATCH_PARENT);
        mSpinner.setLayoutParams(layoutParams);
        return mSpinner;
    }

    @Override
    public void configure() {
        // The base configure runs before the spinner is filled; mSpinner already exists because
        // createRootSectionView set it.
        super.configure();

        getSectionView().setBackgroundColor(Color.WHITE);
        // SRC_ATOP paints the background drawable's visible pixels in TEXT_COLOR.
        mSpinner.getBackground().setColorFilter(TEXT_COLOR, PorterDuff.Mode.SRC_ATOP);

        List<String> reportOptions = mJSCoreBridge.toStringArray(mJSCoreBridge.get(mJsSection, "reportOptions"));
        List<String> displayOptions = mJSCoreBridge.toStringArray(mJSCoreBridge.get(mJsSection, "displayOptions"));
        // The adapter shows only as many rows as the shorter of the two lists.
        PickerAdapter adapter = new PickerAdapter(reportOptions, displayOptions);
        mSpinner.setAdapter(adapter);

        Integer initialSelectedItemIndex = getInitialSelectedItemIndex(reportOptions);
        if (initialSelectedItemIndex != null) {
            // Selected without animation, and before the listener is attached; a null index leaves
            // the spinner at its own starting position.
            mSpinner.setSelection(initialSelectedItemIndex, false);
        }
        mSpinner.setOnItemSelectedListener(mItemSelectedListener);

    }

    /**
     * The stored answer wins over the default, and each is matched by its string form against
     * reportOptions: with options a, b, c an answer of b gives 1, and a value not in the list
     * gives -1. Null comes back only when neither is defined.
     */
    private Integer getInitialSelectedItemIndex(List<String> reportOptions) {
        JSValue answer = mJSCoreBridge.invoke(mJsSection, "getAnswer");
        if (answer != null && !answer.isUndefined()) {
            return reportOptions.indexOf(answer.toString());
        }

        JSValue defaultJSValue = mJSCoreBridge.get(mJsSection, "default");
        if (defaultJSValue != null && !defaultJSValue.isUndefined()) {
            return reportOptions.indexOf(defaultJSValue.toString());
        }

        return null;
    }

    private void selectItem(int position) {
        // Called from the proxy; the listener is attached by then, so a change of position is
        // reported to the script.
        mSpinner.setSelection(position);
    }

    @Override
    protected SectionProxy getProxy(JSContext ctx) throws JSException {
        return new PickerSectionProxy(ctx);
    }

    class PickerSectionProxy extends SectionProxy implements PickerSectionJsExport {

        public PickerSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge bridge = JSCoreBridge.getInstance();
            bridge.proxyMethods(this, PickerSectionJsExport.class);
        }

        @Override
        public void setSelectedIndexAnimated(Double index, Boolean animated) {
            // The script's number is truncated, so 1.9 selects position 1.
            PickerSection.this.selectItem(index.intValue());
        }
    }

    /**
     * Custom Adapter similar to {@link android.widget.ArrayAdapter} to support different data sources for
     * the internal selection list and the dropdown
     */
    public static class PickerAdapter extends BaseAdapter {

        private final List<String> reportOptions; // used for internal representation
        private final List<String> displayOptions;
        /**
         * Shorter of the two list sizes, so neither get call goes past the end: 3 report and 5
         * display options give 3 rows.
         */
        private final int mCount;

        public PickerAdapter(List<String> reportOptions, List<String> displayOptions) {
            this.reportOptions = reportOptions;
            this.displayOptions = displayOptions;
            mCount = Math.min(reportOptions.size(), displayOptions.size());
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return reportOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the report value, so equal report values share an id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // BaseAdapter's dropdown view also comes from this method, so closed and open rows
            // look the same: white, 42dp high, 18sp centred text.
            TextView textView = new TextView(parent.getContext());
            textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dp.toPxAsInt(42d)));
            textView.setBackgroundColor(Color.WHITE);
            textView.setText(displayOptions.get(position));
            textView.setTextColor(TEXT_COLOR);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setGravity(Gravity.CENTER);
            return textView;
        }
    }
}
