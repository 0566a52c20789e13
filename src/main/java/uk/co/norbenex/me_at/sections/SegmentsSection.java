/*
 * Shows a segmented control in a vertical layout, with an optional row of anchor labels below it.
 * configure styles the SegmentView from the JS definition and sets its options from
 * "displayOptions". It then preselects the item whose text in "reportOptions" matches the existing
 * answer or the default. Taps are reported to the JS "didSelectOptionWithIndex" method by index,
 * so both arrays are expected to line up position by position.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.custom.SegmentView;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;

public class SegmentsSection extends Section {
    /**
     * Created and added in the constructor; configure only styles and fills it.
     */
    private final SegmentView mSegmentView;

    @Override
    View createRootSectionView(Context context, JSObject jsSectionDef, Float requiredWidth) {
        SegmentsSectionView view = new SegmentsSectionView(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    @Override
    public SegmentsSectionView getSectionView() {
        return (SegmentsSectionView) mSectionView;
    }

    public SegmentsSection(Context context, JSObject jsSectionDef, Float requiredWidth) {
        super(context, jsSectionDef, requiredWidth);
        mSegmentView = new SegmentView(context);
        getSectionView().addView(mSegmentView);
    }

    @Override
    public void configure() {
        super.configure();

        // The colours cross over: "color" is used for the selected item and for the unselected
        // text, and "textColor" (default white) for the unselected item and the selected text.
        int selectedItemColor = mJSCoreBridge
                .getColorOrNull(mJsSection, "color", Theme.sAccentColor);
        mSegmentView.setSelectedItemColor(selectedItemColor);
        mSegmentView.setUnSelectedItemTextColor(selectedItemColor);
        int textColorForUnSelectedItem = mJSCoreBridge
                .getColorOrNull(mJsSection, "textColor", Color.WHITE);
        mSegmentView.setUnSelectedItemColor(textColorForUnSelectedItem);
        mSegmentView.setSelectedItemTextColor(textColorForUnSelectedItem);

        // The JS name is also stored as the view's tag.
        sectionName = mJSCoreBridge.get(mJsSection, "name").toString();
        mSegmentView.setTag(sectionName);

        // Margins are given in dp (default 0) and converted to pixels; the first and last anchor
        // labels reuse them so they line up with the control's ends.
        int leftMargin =
                Dp.toPxAsInt(mJSCoreBridge.getFloatOrNull(mJsSection, "leftMargin", 0F));
        int rightMargin =
                Dp.toPxAsInt(mJSCoreBridge.getFloatOrNull(mJsSection, "rightMargin", 0F));

        // Full width and wrap-content height; RadioGroup.LayoutParams is a
        // LinearLayout.LayoutParams, so the vertical parent accepts it.
        RadioGroup.LayoutParams segmentLayoutParams = new RadioGroup.LayoutParams(-1, -2);
        mSegmentView.setLayoutParams(segmentLayoutParams);
        ViewExtKt.updateLeftAndRightMargin(mSegmentView, leftMargin, rightMargin);

        // Segment height in dp, 30 when absent.
        int itemHeight =
                Dp.toPxAsInt(mJSCoreBridge.getFloatOrNull(mJsSection, "segmentHeight", 30f));
        mSegmentView.setSegmentItemHeight(itemHeight);

        ArrayList<String> displayOptions =
                mJSCoreBridge.toStringArray(mJSCoreBridge.get(mJsSection, "displayOptions"));
        mSegmentView.setOptions(displayOptions);

        Integer borderColor = mJSCoreBridge
                .getColorOrNull(mJsSection, "borderColor", Theme.sAccentColor);
        mSegmentView.setBorderColor(borderColor);
        // Corner radius in dp, 6 when absent, kept as a float in pixels.
        Float borderRadius =
                Dp.toPx(mJSCoreBridge.getFloatOrNull(mJsSection, "borderRadius", 6F));
        mSegmentView.setBorderRadius(borderRadius);

        ArrayList<String> reportOptions =
                mJSCoreBridge.toStringArray(mJSCoreBridge.get(mJsSection, "reportOptions"));
        // Can be -1 when the answer is not among reportOptions, or null when neither an answer nor
        // a default exists.
        Integer selectedItemIndex = getInitialSelectedItemIndex(reportOptions);
        mSegmentView.selectItemAtIndex(selectedItemIndex);

        JSBaseArray anchors = JSCoreBridge.getInstance().get(mJsSection, "anchors").toJSArray();
        // When the array is null, no label row is added.
        if (anchors != null) {
            LinearLayout anchorsLayout = new LinearLayout(getContext());
            anchorsLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            anchorsLayout.setOrientation(LinearLayout.HORIZONTAL);

            // With width 0 and weight 1, the labels share the width equally. The first label
            // aligns to the start, the last to the end and any middle ones are centred; e.g. 3
            // anchors give start, centre, end. A single anchor takes only the first branch.
            for (int i = 0; i < anchors.size(); i++) {
                String anchorValue = ((JSValue) anchors.get(i)).toString();
                TextView anchorTextView = new TextView(getContext());
                anchorTextView.setTextColor(Color.GRAY);
                anchorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(13f));
                anchorTextView.setText(anchorValue);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2);
                lp.weight = 1F;
                lp.topMargin = Dp.toPxAsInt(Float.valueOf(8f));
                if (i == 0) {
                    anchorTextView.setGravity(Gravity.START);
                    lp.leftMargin = leftMargin;
                } else if (i == (anchors.size() - 1)) {
                    lp.rightMargin = rightMargin;
                    anchorTextView.setGravity(Gravity.END);
                } else {
                    anchorTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                anchorTextView.setLayoutParams(lp);
                anchorsLayout.addView(anchorTextView);
            }

            getSectionView().addView(anchorsLayout);
        }


        // Only non-null indices are forwarded to JS.
        mSegmentView.setItemClickListener(selectedIndex -> {
            if (selectedIndex != null) {
                LogManager.log("didSelectOptionWithIndex for index = " + selectedIndex);
                JSCoreBridge.getInstance().invoke(mJsSection, "didSelectOptionWithIndex", selectedIndex);
            }
        });

    }

    /**
     * The stored answer wins over "default", and each is matched by string in reportOptions. E.g.
     * options ["a","b"] with answer "b" give 1; an unmatched value gives -1.
     */
    private Integer getInitialSelectedItemIndex(ArrayList<String> reportOptions) {
        JSValue existingAnswer =
                mJSCoreBridge.invoke(mJsSection, "getAnswer");

        if (existingAnswer != null && !existingAnswer.isUndefined()) {
            return reportOptions.indexOf(existingAnswer.toString());
        }

        JSValue initialValue = mJSCoreBridge.get(mJsSection, "default");
        if (initialValue != null && !initialValue.isUndefined()) {
            return reportOptions.indexOf(initialValue.toString());
        }

        return null;
    }

    /**
     * Root layout that answers touch queries with the section's alpha and tap-handler state.
     */
    private class SegmentsSectionView extends LinearLayoutBase {
        public SegmentsSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return SegmentsSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return SegmentsSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return SegmentsSection.this.mTapHandlerAttached;
        }
    }
}
