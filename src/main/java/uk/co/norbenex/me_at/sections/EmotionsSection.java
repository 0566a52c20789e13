/*
 * Hosts an emotion-selection fragment inside a section and links it to the JS section object. The
 * constructor gives the section view an id and creates the fragment. configure sizes the view and
 * adds the fragment into it by that id, then registers the section as the fragment's listener. The
 * listener methods answer the fragment from JS properties ("canAddEmotion", "toggleTags",
 * "moodsData") and forward add and delete events to JS methods. The proxy lets JavaScript read
 * back the fragment's selected moods as a string array.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.emotionalawareness.Emotion;
import uk.co.norbenex.emotionalawareness.EmotionListener;
import uk.co.norbenex.emotionalawareness.EmotionalAwarenessFragment;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.MiscUtils;

/**
 * Section hosting an EmotionalAwarenessFragment for selecting emotions.
 */
public class EmotionsSection extends Section implements EmotionListener {

    private final JSCoreBridge js = JSCoreBridge.getInstance();
    private EmotionalAwarenessFragment faceFragment;
    /**
     * 175 dp converted to pixels, truncated to a whole pixel count, and passed to the fragment as
     * its image height.
     */
    private float emotionImageViewHeight = (int)MiscUtils.dpToPixels(175);

    public EmotionsSection(Context context, JSObject section, Float notchSize) {
        super(context, section, notchSize);
        // A generated id is needed because configure adds the fragment into this view by its id.
        getSectionView().setId(View.generateViewId());
        faceFragment =  new EmotionalAwarenessFragment(false, true, emotionImageViewHeight);
        faceFragment.setHasOptionsMenu(false);
        faceFragment.setContext(context);
    }

    @Override
    View createRootSectionView(Context context, JSObject p, Float notchSize) {
        EmotionsSectionView emotionRootSectionView = new EmotionsSectionView(context);
        emotionRootSectionView.setOrientation(LinearLayout.HORIZONTAL);
        return emotionRootSectionView;
    }

    @Override
    public EmotionsSectionView getSectionView() {
        return (EmotionsSectionView) super.getSectionView();
    }

    @Override
    public void configure() {
        super.configure();

        // Full width, fixed 380 dp height, with a 10 dp top margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)MiscUtils.dpToPixels(380));
        layoutParams.setMargins(0, (int)MiscUtils.dpToPixels(10), 0, (int)MiscUtils.dpToPixels(0));
        getSectionView().setLayoutParams(layoutParams);
        try {
            // Posted so the transaction runs later on the UI thread. commitNow attaches the
            // fragment synchronously before the listener is set on it.
            getSectionView().post(() -> {
                FragmentTransaction fragmentTransaction =
                        mScreen.getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(getSectionView().getId(), faceFragment);
                fragmentTransaction.commitNow();
                faceFragment.setEmotionListener(this);
            });
        } catch (JSException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean canAddEmotion() {
        // Read as a JS property, not invoked, so a missing property gives false.
        return js.get(mJsSection, "canAddEmotion").toBoolean();
    }

    @Override
    public void didAddEmotion() {
        js.invoke(mJsSection, "didAddEmotion");
    }

    @Override
    public void didDeleteEmotion() {
        js.invoke(mJsSection, "didDeleteEmotion");
    }

    @Override
    public boolean toggleTags() {
        return js.get(mJsSection, "toggleTags").toBoolean();
    }

    /**
     * Copies the fragment's selected mood names into a new array; an empty selection gives an
     * empty array.
     */
    public String[] emotionsData () {
        ArrayList<String> a = faceFragment.getSelectedMoods();
        return  a.toArray(new String[a.size()]);
    }

    @Override
    public Emotion[] getEmotions() {

        // With no "moodsData" the full set of default emotions is offered.
        if (js.get(mJsSection, "moodsData").isNull() || js.get(mJsSection, "moodsData").isUndefined()) {
            return DEFAULT_EMOTIONS_MAP.values().toArray(new Emotion[0]);
        }

        JSObject objectEmotions = js.get(mJsSection, "moodsData").toObject();
        ArrayList<Emotion> emotions = new ArrayList<>();

        // Walks the JS object's property names in order; a name absent from the default map is
        // skipped, so only known emotions are returned.
        for (int i=0; i<objectEmotions.propertyNames().length; i++) {

            Emotion emotion = DEFAULT_EMOTIONS_MAP.get(objectEmotions.propertyNames()[i]);

            if (emotion == null) continue;

            JSValue color = objectEmotions.property((objectEmotions.propertyNames()[i])).toObject().property("color");
            JSValue subMoods = objectEmotions.property((objectEmotions.propertyNames()[i])).toObject().property("subMoods");

            color.isNull();

            // subMoods is converted to a string and split on commas, so "a,b" becomes ["a", "b"];
            // this is set on the Emotion taken from the default map.
            if (!subMoods.isNull() && !subMoods.isUndefined()) {
                emotion.setSubMoods(subMoods.toString().split(","));
            }

            emotions.add(emotion);
        }

        return emotions.toArray(new Emotion[0]);
    }

    @Override
    protected SectionProxy getProxy(JSContext mJSContext) throws JSException {
        return new EmotionsProxy(mJSContext);
    }

    /**
     * JavaScript-facing proxy that registers EmotionSectionJsExport so scripts can read the
     * selected emotions.
     */
    public class EmotionsProxy extends SectionProxy implements EmotionSectionJsExport {

        private JSContext mJSContext;

        public EmotionsProxy(JSContext mJSContext) throws JSException {
            super(mJSContext);
            this.mJSContext = mJSContext;

            JSCoreBridge.getInstance().proxyMethods(this, EmotionSectionJsExport.class);
        }

        @Override
        public JSArray emotionsData() {
            // Builds a new JS string array in the proxy's context from the section's current
            // selection.
            JSArray emotionsArray  = new JSArray(mJSContext, String.class);
            for (int i=0; i<EmotionsSection.this.emotionsData().length; i++) {
                emotionsArray.add(EmotionsSection.this.emotionsData()[i]);
            }
            return emotionsArray;
        }
    }

    /**
     * Root view of the section; it answers the base layout's abstract queries from the enclosing
     * section's state.
     */
    private class EmotionsSectionView extends LinearLayoutBase {

        public EmotionsSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return EmotionsSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return EmotionsSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return EmotionsSection.this.mTapHandlerAttached;
        }
    }
}
