/*
 * Builds a vertical list of tappable option rows from a JavaScript section object and keeps them
 * in step with it through a proxy the script can call. configure rebuilds the rows from the
 * section's display options, then draws their icons, then shows the tick for a remembered answer.
 * Each row carries an integer tag equal to its position, and every method finds rows by that tag,
 * so the option list, the row list and the tags must stay aligned. A tap on a row sends its tag to
 * the script's didSelectOptionWithIndex. Through the proxy the script can rebuild the texts,
 * redraw the icons, or enable and disable all rows or a single row.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.custom.CanvasIcon;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.SpannableStringUtils;

public class OptionRowsProxySection extends Section implements View.OnClickListener {

    /**
     * Shared bridge through which every property read and function call on the section's script
     * object goes.
     */
    private final JSCoreBridge js = JSCoreBridge.getInstance();
    /**
     * Inflated row views in display order, so entry i is the row tagged i; updateSectionText
     * empties and refills it, and the enable loops take their bound from its size.
     */
    protected ArrayList<View> optionsArray;
    /**
     * Position of the stored answer within reportOptions, or -1 while none has been matched;
     * updateSectionText only overwrites it when a match is found.
     */
    protected int answerIndex;
    /**
     * Read from dimension resources in the constructor and applied to a row's optionParent when it
     * is enabled or disabled.
     */
    protected final TypedValue alphaEnabled;
    protected final TypedValue alphaDisabled;
    /**
     * Display texts of the options; the icon loops walk its size and look up the row with each
     * index, so it must not be longer than the number of rows built.
     */
    public ArrayList<String> buttonOptionsArray;
    /**
     * Report values from the script; the index of the answer in this array becomes answerIndex.
     */
    protected JSValue[] reportOptions;
    /**
     * Set by drawIconsForSection from which icon source the script defines.
     */
    private boolean hasImageIcons;
    private boolean hasCanvasIcons;
    private ArrayList<Boolean> buttonsEnabled;
    LayoutInflater inflater;

    public OptionRowsProxySection(
            Context context,
            JSObject section,
            Float requriedWdith)
    {
        super(context, section, requriedWdith);

        optionsArray = new ArrayList<>();
        inflater = (LayoutInflater) App.instance.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        hasImageIcons = false;
        hasCanvasIcons = false;
        buttonsEnabled = new ArrayList<>();

        // -1 means no answer yet, so setPreviousAnswer shows no tick until a match is found.
        answerIndex = -1;
        alphaEnabled = new TypedValue();
        // Read into a TypedValue with references resolved, so the alpha can later be fetched as a
        // float with getFloat.
        getContext().getResources().getValue(R.dimen.section_enabled_alpha, alphaEnabled, true);
        alphaDisabled = new TypedValue();
        getContext().getResources().getValue(R.dimen.section_disabled_alpha, alphaDisabled, true);
    }

    @Override
    View createRootSectionView(Context context, JSObject section, Float requriedWdith) {
        // The root is an OptionRowsSectionView, so the layout base can ask it about this section's
        // alpha, debug id and tap handler; rows are added to it as vertical children.
        final LinearLayout output = new OptionRowsSectionView(context);
        output.setOrientation(LinearLayout.VERTICAL);
        return output;
    }


    @Override
    public OptionRowsSectionView getSectionView() {
        return (OptionRowsSectionView) super.getSectionView();
    }

    @Override
    public void configure() {
        this.mSectionView.setBackgroundColor(Color.rgb(255, 255, 255));

        // Order matters: rows must exist before icons are drawn and the tick is shown, since both
        // steps find rows by tag, and the base configure runs last.
        this.updateSectionText();
        this.drawIconsForSection();

        this.setPreviousAnswer();

        super.configure();
    }

    protected void setPreviousAnswer() {
        // Needs the row tagged answerIndex to exist, so it relies on updateSectionText having
        // built the rows first.
        if (answerIndex >= 0) {
            View tickView = getSectionView().findViewWithTag(answerIndex).findViewById(R.id.tickImage);
            tickView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills each row's icon area from one of three sources: canvas icons drawn by the script,
     * image paths from iconImages, or none, in which case the icon container is hidden. It then
     * draws accessory icons when the script defines drawAccessoryIconForOption. It can run again
     * through the proxy's drawIcons.
     */
    protected void drawIconsForSection() {


        LogManager.log("OptionRowsProxySection.drawIconsForSection is called in screen: " + mScreen.mScreenName);

        // When both drawIconForOption and iconImages exist, the canvas branch is taken and the
        // images are not used.
        hasCanvasIcons = js.has(mJsSection, "drawIconForOption");
        hasImageIcons = js.has(mJsSection, "iconImages");

        if (hasCanvasIcons) {

            for (int i = 0; i < buttonOptionsArray.size(); ++i) {
                CanvasIcon canvasIcon = (CanvasIcon) getSectionView().findViewWithTag(i).findViewById(R.id.canvasIcon);
                if (canvasIcon != null) {
                    // Cleared before a new bitmap is created, because this method can run again on
                    // rows that already hold a drawing.
                    canvasIcon.cleanUp();
                }

                canvasIcon.createBitmap((int) getContext().getResources().getDimension(R.dimen.canvas_icon_width), (int) getContext().getResources().getDimension(R.dimen.canvas_icon_height));
                // The script draws into the fresh canvas_icon-sized bitmap through the canvas
                // context, receiving the row index.
                js.invoke(mJsSection, "drawIconForOption", i, canvasIcon.canvasContext);

                // The image view is hidden and the canvas shown, so each row shows one icon
                // source.
                getSectionView().findViewWithTag(i).findViewById(R.id.imageIcon).setVisibility(View.GONE);
                canvasIcon.invalidate();
                getSectionView().findViewWithTag(i).findViewById(R.id.canvasIcon).setVisibility(View.VISIBLE);
            }
        } else if (hasImageIcons) {
            JSBaseArray jsImages = js.get(mJsSection, "iconImages").toJSArray();

            // Stops at the shorter list: with 4 options and 2 image paths, only rows 0 and 1 get
            // an image and rows 2 and 3 keep their layout as inflated.
            for (int i = 0; (i < buttonOptionsArray.size()) && (jsImages.size() > i); ++i) {
                String image = jsImages.get(i).toString();

                ImageView imageIcon = (ImageView) getSectionView().findViewWithTag(i).findViewById(R.id.imageIcon);

                imageIcon.setVisibility(View.VISIBLE);
                imageIcon.invalidate();

                // icon_size is used for both width and height, so the image box is square.
                float width = getContext().getResources().getDimension(R.dimen.icon_size);
                MiscUtils.loadImageOrPDF(image, imageIcon, width, width);

                getSectionView().findViewWithTag(i).findViewById(R.id.canvasIcon).setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i < buttonOptionsArray.size(); ++i) {

                // With no icons, the bottom separator of every row is reset to 1dp with no left
                // margin, replacing the 70dp inset set while the rows were built.
                LinearLayout.LayoutParams separatorLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) MiscUtils.dpToPixels(1f));
                getSectionView().findViewWithTag(i).findViewById(R.id.botSeparator).setLayoutParams(separatorLayout);

                getSectionView().findViewWithTag(i).findViewById(R.id.iconContainer).setVisibility(View.GONE);
            }
        }

        // Draw accessory icons for OptionRowsSection Type
        boolean hasAccessoryIconAssigned = js.has(mJsSection, "drawAccessoryIconForOption");
        // Without drawAccessoryIconForOption the accessory step is skipped and ticks stay as
        // updateSectionText left them.
        if (!hasAccessoryIconAssigned) {
            return;
        }

        for (int i = 0; i < buttonOptionsArray.size(); ++i) {
            CanvasIcon canvasIcon = (CanvasIcon) getSectionView().findViewWithTag(i).findViewById(R.id.accessoryIcon);
            if (canvasIcon != null) {
                canvasIcon.cleanUp();
            }

            // Read on every pass; undefined falls back to the canvas icon dimension resource,
            // otherwise the number is converted with dpToPixels and rounded up, so 48.2 pixels
            // becomes 49.
            JSValue accessoryWidth = js.get(mJsSection, "accessoryWidth");
            JSValue accessoryHeight = js.get(mJsSection, "accessoryHeight");

            int width;
            int height;

            if (accessoryWidth.isUndefined()) {
                width = (int) Math.ceil(getContext().getResources().getDimension(R.dimen.canvas_icon_width));
            } else {
                float widthInPts = accessoryWidth.toNumber().floatValue();
                width = (int) Math.ceil(MiscUtils.dpToPixels(widthInPts));
            }

            if (accessoryHeight.isUndefined()) {
                height = (int) Math.ceil(getContext().getResources().getDimension(R.dimen.canvas_icon_height));
            } else {
                float heightInPts = accessoryHeight.toNumber().floatValue();
                height = (int) Math.ceil(MiscUtils.dpToPixels(heightInPts));
            }

            // The bitmap is created at the computed size and the view's layout params are set to
            // the same width and height, so the view's box matches the drawing.
            canvasIcon.createBitmap(width, height);
            js.invoke(mJsSection, "drawAccessoryIconForOption", i, canvasIcon.canvasContext);
            canvasIcon.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = canvasIcon.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            canvasIcon.setLayoutParams(layoutParams);

            canvasIcon.invalidate();

            // An accessory icon takes the place of the tick or SelectOneSection arrow on that row.
            getSectionView().findViewWithTag(i).findViewById(R.id.tickImage).setVisibility(View.GONE);

            // Only a string result shows the label; any other result leaves the extra action view
            // as inflated.
            if (js.has(mJsSection, "extraActionTextForIndex")) {
                JSValue extraActionTextJSValue = js.invoke(mJsSection, "extraActionTextForIndex", i);
                if (extraActionTextJSValue != null && extraActionTextJSValue.isString()) {
                    String extraActionText = extraActionTextJSValue.toString();
                    TextView extraActionTextView = (TextView) getSectionView().findViewWithTag(i).findViewById(R.id.extraActionTextView);

                    extraActionTextView.setVisibility(View.VISIBLE);
                    extraActionTextView.setText(extraActionText.toUpperCase(Locale.ROOT));
                    extraActionTextView.setTypeface(FontUtils.getFont(Theme.sBoldFont));
                    extraActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(10f));
                    extraActionTextView.setTextColor(Theme.sAccentColor);
                    // The label's tag holds the option index, which the click lambda passes to
                    // extraActionPressed; tapping the label goes there instead of to the row's
                    // didSelectOptionWithIndex.
                    extraActionTextView.setTag(i);
                    extraActionTextView.setOnClickListener(observerView ->
                            js.invoke(mJsSection, "extraActionPressed", observerView.getTag()));
                }
            }
        }
    }

    /**
     * Rebuilds every row from scratch: releases old canvas icons, removes all row views, reads the
     * section's properties, inflates one row per display option, and then sets texts, text
     * colours, heights and detail labels in a second pass.
     */
    protected void updateSectionText() {

        //loop through current icons and delete them all
        for (View optionView : this.optionsArray) {
            if (optionView != null) {

                CanvasIcon canvasIcon = ((CanvasIcon) optionView.findViewById(R.id.canvasIcon));
                if (canvasIcon != null) {
                    canvasIcon.cleanUp();
                }

                CanvasIcon canvasAccessoryIcon = ((CanvasIcon) optionView.findViewById(R.id.accessoryIcon));
                if (canvasAccessoryIcon != null) {
                    canvasAccessoryIcon.cleanUp();
                }
            }
        }

        // Both the list and the view's children are emptied, so tags restart at 0 and no old row
        // can be found by tag.
        this.optionsArray.clear();
        getSectionView().removeAllViews();

        // A JSException here is only printed. Rows added before the failure stay in place, without
        // their texts.
        try {

            this.sectionName = this.js.get(this.mJsSection, "name").toString();
            this.buttonOptionsArray = this.js.toStringArray(this.js.get(this.mJsSection, "displayOptions"));
            this.reportOptions = (JSValue[]) this.js.get(this.mJsSection, "reportOptions").toJSArray().toArray(JSValue.class);

            JSValue driverJS = this.js.get(this.mJsSection, "driver");
            String driver = driverJS.toString();

            JSBaseArray jsRowColors = null;
            boolean jsRowColorsSet = this.js.has(mJsSection, "rowColors");
            if (jsRowColorsSet) {
                jsRowColors = this.js.get(mJsSection, "rowColors").toJSArray();
            }

            // The value read as getAnswer is looked up in reportOptions; without a match
            // answerIndex keeps its previous value.
            JSValue jsAnswerIndex = this.js.get(mJsSection, "getAnswer");
            int answerIndex = MiscUtils.indexOf(this.reportOptions, jsAnswerIndex);
            if (answerIndex != -1) {
                this.answerIndex = answerIndex;
            }

            int index = 0;
            for (String option : this.buttonOptionsArray) {

                // Inflated without a parent, so the next line gives the row full width and wrapped
                // height explicitly.
                View newView = inflater.inflate(R.layout.check_many_layout, null);
                newView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                newView.setOnClickListener(this);

                // Every row but the last gets a 1dp bottom separator inset 70dp from the left;
                // with three options rows 0 and 1 get it and row 2 keeps the layout's own
                // separator.
                if ((index == 0 && buttonOptionsArray.size() > 1) || index < buttonOptionsArray.size() - 1) {
                    LinearLayout.LayoutParams separatorLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) MiscUtils.dpToPixels(1f));
                    separatorLayout.leftMargin = (int) MiscUtils.dpToPixels(70f);
                    newView.findViewById(R.id.botSeparator).setLayoutParams(separatorLayout);
                }

                // Only the first row keeps its top separator visible; later rows hide it as
                // INVISIBLE, which still reserves its space, so all rows keep the same height.
                if (index > 0) {
                    newView.findViewById(R.id.topSeparator).setVisibility(View.INVISIBLE);
                }

                //set the background color
                if (jsRowColorsSet && (index < jsRowColors.size())) {
                    String hexColor = jsRowColors.get(index).toString();
                    int intColor = MiscUtils.colorFromString(hexColor);
                    newView.setBackgroundColor(intColor);
                } else {
                    newView.setBackgroundColor(Theme.sOptionRowColor);
                }

                // This tag is how onClick and every other method identify the option, so it must
                // equal the row's position.
                newView.setTag(index);
                this.optionsArray.add(newView);

                // For SelectOneSection the tick image becomes a right arrow shown on every row;
                // detail labels or accessory icons hide it again later.
                if (driver.equals("SelectOneSection")) {

                    ImageView tickView = (ImageView) newView.findViewById(R.id.tickImage);
                    tickView.setImageResource(R.drawable.uibuttonbararrowright);
                    tickView.setVisibility(View.VISIBLE);
                }

                getSectionView().addView(newView);
                index++;
            }

        } catch (JSException e) {
            e.printStackTrace();
            // The texts below and the icons after find rows by the option list, so it is cut to
            // the rows built.
            this.buttonOptionsArray = new ArrayList<>(this.buttonOptionsArray.subList(0, this.optionsArray.size()));
            return;
        }

        // setup option texts
        try {
            // displayOptions is read again here; each text is put on the row with the same index,
            // found by tag.
            ArrayList<String> textRowContainerArray = this.js.toStringArray(this.js.get(this.mJsSection, "displayOptions"));

            JSBaseArray jsTextColors = null;
            boolean jsTextColorsSet = this.js.has(mJsSection, "textColors");
            if (jsTextColorsSet) {
                jsTextColors = this.js.get(mJsSection, "textColors").toJSArray();
            }

            JSBaseArray jsRowHeights = null;
            boolean jsRowHeightsSet = this.js.has(mJsSection, "rowHeights");
            if (jsRowHeightsSet) {
                jsRowHeights = this.js.get(mJsSection, "rowHeights").toJSArray();
            }

            for (int i = 0; i < textRowContainerArray.size(); i++) {

                SpannableStringBuilder str = new SpannableStringBuilder(textRowContainerArray.get(i));
                // A left-aligned span covers the whole text before it passes through
                // SpannableStringUtils.fromInlineStyle.
                str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, str.length(), 0);

                TextView tv = (TextView) getSectionView().findViewWithTag(i).findViewById(R.id.optionsRowProxyText);

                // A listed height in dp fixes the text view's height and centres its text; a value
                // such as 44.7 is cut to 44 by intValue, and rows past the end of rowHeights keep
                // their default height.
                if (jsRowHeightsSet && (i < jsRowHeights.size())) {
                    int height = ((JSValue) jsRowHeights.get(i)).toNumber().intValue();
                    tv.setHeight((int) MiscUtils.dpToPixels(height));
                    tv.setGravity(Gravity.CENTER);
                }

                tv.setText(SpannableStringUtils.fromInlineStyle(str));

                if (jsTextColorsSet && i < jsTextColors.size()) {
                    String hexColor = jsTextColors.get(i).toString();
                    int intColor = MiscUtils.colorFromString(hexColor);
                    tv.setTextColor(intColor);
                }

                // The hint holds the upcoming screen name from the top activity, which must be a
                // SurveyActivity for the cast to succeed.
                tv.setHint(((SurveyActivity) JSSurveyHost.instance.getTopActivity()).mUpcomingScreenName);

            }

            // Paint detail labels
            if (this.js.has(this.mJsSection, "detailLabels")) {
                ArrayList<String> detailsLabelsArray = this.js.toStringArray(this.js.get(this.mJsSection, "detailLabels"));

                if (detailsLabelsArray != null) {

                    // Each label is put on the row with the same index, and that row's tick or
                    // arrow is hidden.
                    for (int i = 0; i < detailsLabelsArray.size(); ++i) {
                        // Hide SelectOne sections arrow
                        View view = getSectionView().findViewWithTag(i).findViewById(R.id.tickImage);
                        view.setVisibility(View.GONE);

                        SpannableStringBuilder detailsLabel = new SpannableStringBuilder(detailsLabelsArray.get(i));
                        detailsLabel.setSpan(new AlignmentSpan.Standard(android.text.Layout.Alignment.ALIGN_NORMAL), 0, detailsLabel.length(), 0);
                        ((TextView) getSectionView().findViewWithTag(i).findViewById(R.id.detailsText)).setText(SpannableStringUtils.fromInlineStyle(detailsLabel));
                    }
                }
            }
        } catch (JSException e) {
            // A JSException in the text pass keeps the texts already set and ends the method
            // normally.
            e.printStackTrace();
        }
    }

    /**
     * Applies one state to every row. An enabled row gets this section as its click listener, an
     * enabled optionParent and the enabled alpha. An undefined value, a value whose string form is
     * undefined, or a false value removes the listener, disables optionParent and applies the
     * disabled alpha.
     */
    protected void setSectionEnabled(JSValue sectionEnabled) {

        if (sectionEnabled.isUndefined()) {

            for (int i = 0; i < optionsArray.size(); ++i) {

                getSectionView().findViewWithTag(i).setOnClickListener(null);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(false);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
            }
        } else {

            if (sectionEnabled.toString().equals("undefined")) {

                for (int i = 0; i < optionsArray.size(); ++i) {

                    getSectionView().findViewWithTag(i).setOnClickListener(null);
                    getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(false);
                    getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
                }
            } else {

                // Any other value is judged by its boolean conversion.
                if (sectionEnabled.toBoolean()) {

                    for (int i = 0; i < optionsArray.size(); ++i) {

                        getSectionView().findViewWithTag(i).setOnClickListener(this);
                        getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(true);
                        getSectionView().findViewWithTag(i).findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaEnabled.getFloat());
                    }
                } else {

                    for (int i = 0; i < optionsArray.size(); ++i) {

                        getSectionView().findViewWithTag(i).setOnClickListener(null);
                        getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(false);
                        getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
                    }
                }
            }
        }
    }

    /**
     * Same rules as setSectionEnabled, but applied only to the row tagged index, which must exist.
     */
    protected void setSectionEnabledForIndex(JSValue sectionEnabled, int index) {

        if (sectionEnabled.isUndefined()) {

            getSectionView().findViewWithTag(index).setOnClickListener(null);
            getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setEnabled(false);
            getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
        } else {

            if (sectionEnabled.toString().equals("undefined")) {

                getSectionView().findViewWithTag(index).setOnClickListener(null);
                getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setEnabled(false);
                getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
            } else {

                if (sectionEnabled.toBoolean()) {

                    getSectionView().findViewWithTag(index).setOnClickListener(this);
                    getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setEnabled(true);
                    getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setAlpha(alphaEnabled.getFloat());
                } else {

                    getSectionView().findViewWithTag(index).setOnClickListener(null);
                    getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setEnabled(false);
                    getSectionView().findViewWithTag(index).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only rows get this listener, so the tag is the row index, sent to the script as an
        // Integer.
        js.invoke(mJsSection, "didSelectOptionWithIndex", view.getTag());
    }

    @Override
    protected SectionProxy getProxy(JSContext ctx) throws JSException {
        // Each call builds a new ORPSProxy bound to the given script context.
        return new ORPSProxy(ctx);
    }

    /**
     * Methods the script can call on an option rows section; indexes arrive as Double because
     * script numbers are doubles.
     */
    interface ORPSJsExport extends JsExport {
        void updateText();

        void drawIcons();

        void setEnabledAnimated(JSValue sectionDisabled, JSValue animated);

        void setEnabledForIndexAnimated(JSValue disabled, Double index, JSValue animated);

        void setSelectedForIndexAnimated(Boolean selected, Double index, Boolean animated);
    }

    /**
     * Forwards each script call to the enclosing section; proxyMethods is given ORPSJsExport, so
     * the methods declared there are the ones bridged.
     */
    public class ORPSProxy extends SectionProxy implements ORPSJsExport {

        public ORPSProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge bridge = JSCoreBridge.getInstance();
            bridge.proxyMethods(this, ORPSJsExport.class);
        }

        @Override
        public void updateText() {
            OptionRowsProxySection.this.updateSectionText();
        }

        @Override
        public void drawIcons() {
            OptionRowsProxySection.this.drawIconsForSection();
        }


        @Override
        public void setEnabledAnimated(JSValue sectionEnabled, JSValue animated) {
            OptionRowsProxySection.this.setSectionEnabled(sectionEnabled);
        }

        @Override
        public void setEnabledForIndexAnimated(JSValue disabled, Double index, JSValue animated) {
            // A true first argument enables the row, since it is passed on as
            // setSectionEnabledForIndex's enabled value; the index is truncated, so 2.0 selects
            // row 2.
            OptionRowsProxySection.this.setSectionEnabledForIndex(disabled, index.intValue());
        }

        @Override
        public void setSelectedForIndexAnimated(Boolean selected, Double index, Boolean animated) {
            // Not implemented
        }
    }

    /**
     * Root layout whose overrides answer from the enclosing section, so LinearLayoutBase reads the
     * section's alpha, debug id and tap-handler flag without keeping its own copies.
     */
    protected class OptionRowsSectionView extends LinearLayoutBase {

        public OptionRowsSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return OptionRowsProxySection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return OptionRowsProxySection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return OptionRowsProxySection.this.mTapHandlerAttached;
        }

    }

}
