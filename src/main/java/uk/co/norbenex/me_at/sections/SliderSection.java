/*
 * Shows a slider that maps a JS value between 0 and 1 onto a CustomSeekBar whose maximum is either
 * TOTAL_STEPS or the number of tick intervals. configure builds the bar from JS flags and
 * positions it from the stored answer or the default. It then stacks it with a row of anchor
 * labels above or below. Every progress change and every end of a drag sends the current fraction
 * to the JS "didSlideToValue" method. JS can set the value through the proxy's updateValue.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.custom.CustomSeekBar;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class SliderSection extends Section implements SeekBar.OnSeekBarChangeListener {

    /**
     * Slider resolution when not snapping, so values move in steps of 0.001.
     */
    static final int TOTAL_STEPS = 1000;
    /**
     * Created in configure, so it is null until then.
     */
    public CustomSeekBar mSlider;
    /**
     * The seek bar's maximum; setValue multiplies by it and getValue divides by it.
     */
    private int mNumberOfTicks;
    /**
     * Ensures useThumbWhileSeeking runs only on the first drag.
     */
    private boolean firstTimeTouched = false;

    public SliderSection(Context context, JSObject sectionDefinition, Float requiredWidth) {
        super(context, sectionDefinition, requiredWidth);
    }

    @Override
    View createRootSectionView(Context context, JSObject sectionDefinition, Float requiredWidth) {
        SliderSectionView sectionView = new SliderSectionView(context);
        sectionView.setOrientation(LinearLayout.VERTICAL);
        return sectionView;
    }

    @Override
    public SliderSectionView getSectionView() {
        return (SliderSectionView) mSectionView;
    }


    @Override
    public void configure() {
        super.configure();

        boolean shouldRingThumb = JSCoreBridge.getInstance().get(mJsSection, "ringThumb").toBoolean();
        boolean shouldHideTicks = JSCoreBridge.getInstance().get(mJsSection, "hideTicks").toBoolean();
        // Absent flags read as false, so ticks are shown unless "hideTicks" is set.
        mSlider = new CustomSeekBar(mSectionView.getContext(), shouldRingThumb, !shouldHideTicks);
        try {
            int leftMargin =
                Dp.toPxAsInt(JSCoreBridge.getInstance().get(mJsSection, "leftMargin").toNumber());
            int rightMargin =
                Dp.toPxAsInt(JSCoreBridge.getInstance().get(mJsSection, "rightMargin").toNumber());

            JSValue jsColor = JSCoreBridge.getInstance().get(mJsSection, "color");
            if (!jsColor.isUndefined()) {
                mSlider.progressDrawableColor = MiscUtils.colorFromString(jsColor.toString());
            }

            // With snapToTicks and ticks = 5, the maximum is 4, so the slider stops at 0, 0.25,
            // 0.5, 0.75 and 1.
            JSValue jsSnapToTicks = JSCoreBridge.getInstance().get(mJsSection, "snapToTicks");
            if (jsSnapToTicks.toBoolean()) {
                JSValue jsNumberOfTicks = JSCoreBridge.getInstance().get(mJsSection, "ticks");
                if (!jsNumberOfTicks.isUndefined()) {
                    // the slider's maximum is the number of intervals between ticks
                    mNumberOfTicks = jsNumberOfTicks.toNumber().intValue() - 1;
                } else {
                    mNumberOfTicks = TOTAL_STEPS;
                }
            } else {
                mNumberOfTicks = TOTAL_STEPS;
            }

            // Must come before setValue, because setValue multiplies by mNumberOfTicks and the
            // seek bar limits progress to this maximum.
            mSlider.setMax(mNumberOfTicks);

            sectionName = JSCoreBridge.getInstance().get(mJsSection, "name").toString();
            mSlider.setTag(sectionName);

            // The stored answer takes priority over "default".
            JSValue value = JSCoreBridge.getInstance().invoke(mJsSection, "getAnswer");
            if (!value.isUndefined()) {
                setValue(value.toNumber());
            } else {
                setValue(JSCoreBridge.getInstance().get(mJsSection, "default").toNumber());
            }

            JSValue jsAnchorsAbove = JSCoreBridge.getInstance().get(mJsSection, "anchorsAbove");
            boolean anchorsShouldBeOnTop = jsAnchorsAbove.toBoolean();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            // Leaves 20 dp above the bar for the labels when they sit on top.
            lp.setMargins(leftMargin, (anchorsShouldBeOnTop ? Dp.toPxAsInt(Float.valueOf(20f)) : 0), rightMargin, 0);
            mSlider.setLayoutParams(lp);

            JSValue jsMonochromeTrack = JSCoreBridge.getInstance().get(mJsSection, "monochromeTrack");
            boolean shouldDrawMonochromeTrack = jsMonochromeTrack.toBoolean();
            mSlider.setMonochromeTrack(shouldDrawMonochromeTrack);

            // Registered after the initial setValue, so restoring the answer is not sent back to
            // JS; from here on, every progress change, including those from updateValue, calls
            // sendAnswer.
            mSlider.setOnSeekBarChangeListener(this);
            LinearLayout anchorsLayout = new LinearLayout(mSectionView.getContext());
            anchorsLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            anchorsLayout.setOrientation(LinearLayout.HORIZONTAL);

            JSValue jsAnchors = JSCoreBridge.getInstance().get(mJsSection, "anchors");
            JSBaseArray anchors = jsAnchors.toJSArray();
            if (anchors != null) {
                // Laid out like the segment anchors, but the end labels also get an extra 10 dp
                // inset on top of the margins.
                for (int i = 0; i < anchors.size(); i++) {
                    String anchorValue = ((JSValue) anchors.get(i)).toString();
                    TextView anchorTextView = new TextView(getContext());
                    anchorTextView.setTextColor(Color.GRAY);
                    anchorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(Float.valueOf(13f)));
                    anchorTextView.setText(anchorValue);
                    lp = new LinearLayout.LayoutParams(0, -2);
                    lp.weight = 1F;
                    lp.topMargin = Dp.toPxAsInt(Float.valueOf(8f));
                    if (i == 0) {
                        anchorTextView.setGravity(Gravity.START);
                        lp.leftMargin = Dp.toPxAsInt(Double.valueOf(10)) + leftMargin;
                    } else if (i == (anchors.size() - 1)) {
                        lp.rightMargin = Dp.toPxAsInt(Double.valueOf(10)) + rightMargin;
                        anchorTextView.setGravity(Gravity.END);
                    } else {
                        anchorTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    anchorTextView.setLayoutParams(lp);
                    anchorsLayout.addView(anchorTextView);
                }
            }

            // Child order decides whether the labels sit above or below the bar.
            if (anchorsShouldBeOnTop) {
                getSectionView().addView(anchorsLayout);
                getSectionView().addView(mSlider);
            } else {
                getSectionView().addView(mSlider);
                getSectionView().addView(anchorsLayout);
            }
        } catch (JSException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns a fraction into progress; e.g. 0.5 with 4 intervals gives 2, and 0.3 with 1000 steps
     * gives 300.
     */
    void setValue(double value) {
        mSlider.setProgress((int) Math.round(value * mNumberOfTicks));
    }

    /**
     * Inverse of setValue; e.g. progress 2 of 4 gives 0.5.
     */
    double getValue() {
        return (double) mSlider.getProgress() / (double) mNumberOfTicks;
    }

    public void sendAnswer() {
        JSCoreBridge.getInstance().invoke(mJsSection, "didSlideToValue", Double.valueOf(getValue()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!firstTimeTouched) {
            mSlider.useThumbWhileSeeking();
            firstTimeTouched = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        sendAnswer();
    }

    /**
     * Runs for each step of a drag and for programmatic changes, so JS receives a stream of
     * values, plus one more from onStopTrackingTouch at release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        sendAnswer();
    }

    @Override
    protected SectionProxy getProxy(JSContext ctx) throws JSException {
        return new SliderSectionProxy(ctx);
    }

    /**
     * Root layout that answers touch queries with the section's alpha and tap-handler state.
     */
    private class SliderSectionView extends LinearLayoutBase {
        public SliderSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return SliderSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return SliderSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return SliderSection.this.mTapHandlerAttached;
        }
    }

    /**
     * Exposes updateValue to JS; because the change listener is attached, the resulting progress
     * change is reported back through sendAnswer.
     */
    private class SliderSectionProxy extends SectionProxy implements SlideSectionJsExport {
        SliderSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge.getInstance().proxyMethods(SliderSectionProxy.this, SlideSectionJsExport.class);
        }

        @Override
        public void updateValue(Double value) {
            setValue(value);
        }
    }
}
