/*
 * Wraps an EmotionalAwarenessFragment as a survey screen whose emotion choices are governed by the
 * screen's JavaScript object. The fragment's view becomes this screen's view, and its callbacks
 * arrive through the EmotionListener methods, which read JS properties or invoke JS functions via
 * mJSCoreBridge. configureScreen installs a proxy that lets JS advance and read the selected
 * moods, and it is rerun on every canAddEmotion query. getEmotions limits the default emotion map
 * to the keys of the JS moodsData object.
 */
package uk.co.norbenex.me_at.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.emotionalawareness.Emotion;
import uk.co.norbenex.emotionalawareness.EmotionListener;
import uk.co.norbenex.emotionalawareness.EmotionalAwarenessFragment;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.sections.JsExport;

/**
 * Screen that drives an EmotionalAwarenessFragment by calling its view lifecycle methods directly;
 * a fragment manager takes it only to CREATED. It reports emotion changes to the JS screen.
 */
public class EmotionsScreen extends Screen implements EmotionListener {

    /**
     * Created in onCreate; onCreateView, onResume, onPause and the proxy's advance use it without
     * a null check, so they rely on onCreate having run.
     */
    private EmotionalAwarenessFragment faceFragment;
    /**
     * Set in onAttach and cleared in onDetach; onCreate passes it to the face fragment while it is
     * set.
     */
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faceFragment = new EmotionalAwarenessFragment();
        faceFragment.setContext(mContext);
        // The face fragment goes into the child fragment manager only up to CREATED (AndroidX
        // Fragment's onCreate needs a hosted child manager); its onCreateView, onResume and
        // onPause are forwarded by hand from this screen.
        getChildFragmentManager().beginTransaction().add(faceFragment, null).setMaxLifecycle(faceFragment, Lifecycle.State.CREATED).commitNow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The proxy and JS configure are in place before the face fragment builds its view and
        // gets this screen as listener.
        configureScreen();
        mScreenView = faceFragment.onCreateView(inflater, container, savedInstanceState);
        // The fragment's layout must contain overlay_text_view; this screen hides it.
        mScreenView.findViewById(R.id.overlay_text_view).setVisibility(View.GONE);
        faceFragment.setEmotionListener(this);
        return mScreenView;
    }

    @Override
    public void configureScreen() {
        try {
            // Rebuilds the proxy on each call; a JSException is only printed and configure still
            // runs.
            mScreenProxy = new EmotionsScreenProxy(mJSCoreBridge.context);
            mJSCoreBridge.setProxy(mJsScreen, mScreenProxy);
        } catch (JSException e) {
            e.printStackTrace();
        }
        mJSCoreBridge.invoke(mJsScreen, "configure");
        mScreenName = mJSCoreBridge.get(mJsScreen, "name").toString();

        mNativeNavigationHandler = (SurveyActivity) JSSurveyHost.instance.getTopActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This screen resumes before the face fragment, and likewise pauses first below.
        faceFragment.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        faceFragment.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public boolean canAddEmotion() {
        // configureScreen runs before every query, so each time the fragment asks whether an
        // emotion may be added, the proxy is recreated and JS configure is called again.
        configureScreen();
        return mJSCoreBridge.get(mJsScreen, "canAddEmotion").toBoolean();
    }

    @Override
    public void didAddEmotion() {
        mJSCoreBridge.invoke(mJsScreen, "didAddEmotion");
    }

    @Override
    public void didDeleteEmotion() {
        mJSCoreBridge.invoke(mJsScreen, "didDeleteEmotion");
    }

    @Override
    public boolean toggleTags() {
        // Read as a JS property, not invoked, each time the fragment asks.
        return mJSCoreBridge.get(mJsScreen, "toggleTags").toBoolean();
    }

    @Override
    public Emotion[] getEmotions() {
        // All default emotions are used when moodsData is null or undefined. Otherwise each
        // property name of moodsData is looked up in DEFAULT_EMOTIONS_MAP and names not found are
        // dropped; for example keys happy and foo, with only happy in the map, give one emotion.
        if (mJSCoreBridge.get(mJsScreen, "moodsData").isNull() || mJSCoreBridge.get(mJsScreen, "moodsData").isUndefined())
            return DEFAULT_EMOTIONS_MAP.values().toArray(new Emotion[0]);
        JSObject moodsData = mJSCoreBridge.get(mJsScreen, "moodsData").toObject();
        List<Emotion> filteredEmotions = new ArrayList<>();
        Emotion currentEmotion;
        for (int i = 0; i < moodsData.propertyNames().length; i++) {
            currentEmotion = DEFAULT_EMOTIONS_MAP.get(moodsData.propertyNames()[i]);
            if (currentEmotion != null) {
                JSValue colour = moodsData.property(moodsData.propertyNames()[i]).toObject().property("color");
                JSValue subMoods = moodsData.property(moodsData.propertyNames()[i]).toObject().property("subMoods");
                colour.isNull();
                if (!subMoods.isNull() && !subMoods.isUndefined()) {
                    // A JS array turns to a comma-joined string, so subMoods ["a","b"] becomes two
                    // sub-moods; setSubMoods changes the Emotion held in the map itself, so the
                    // change stays for later calls.
                    String[] toArray = subMoods.toString().split(",");
                    currentEmotion.setSubMoods(toArray);
                }
                filteredEmotions.add(currentEmotion);
            }
        }

        return filteredEmotions.toArray(new Emotion[0]);
    }

    public String[] emotionsData() {
        // The fragment's selected mood names, in its own order; the proxy copies them into a JS
        // array.
        ArrayList<String> visibleTags = faceFragment.getSelectedMoods();
        return visibleTags.toArray(new String[visibleTags.size()]);
    }

    /**
     * Methods JS may call on the proxy; updateSystemButtonsAnimated is inherited from
     * Screen.ScreenProxy.
     */
    interface EmotionScreenJsExport extends JsExport {
        void advance();
        JSArray emotionsData();
        void hideSection();
        void updateSystemButtonsAnimated(Boolean animated);
    }

    public class EmotionsScreenProxy extends Screen.ScreenProxy implements EmotionScreenJsExport {

        public EmotionsScreenProxy(JSContext context) throws JSException {
            super(context);
            JSCoreBridge.getInstance().proxyMethods(this, EmotionScreenJsExport.class);
        }

        @Override
        public void advance() {
            super.advance();
            // Stops the face fragment's guide after the base advance.
            faceFragment.stopGuide();
        }

        @Override
        public void hideSection() {

        }

        public JSArray emotionsData() {
            // Copies each selected mood string into a new JS array in the bridge's shared context.
            JSArray emotionsArray = new JSArray(JSCoreBridge.getInstance().context, String.class);
            for (int i = 0; i < EmotionsScreen.this.emotionsData().length; i++) {
                emotionsArray.add(EmotionsScreen.this.emotionsData()[i]);
            }
            return emotionsArray;
        }

    }
}
