/*
 * Hosts a BodyAwarenessFragment inside a survey screen and lets the screen's JavaScript object
 * decide what the body map may do. onCreate builds the child fragment from the JS screen's gender
 * and registers this screen as its listener, and onCreateView adds the fragment to the inflated
 * layout. The listener callbacks forward to the fragment, and some also query or notify the JS
 * screen through mJSCoreBridge. configureScreen installs a proxy so JS can call advance and read
 * sensationsData, which is built from the fragment's current sensation list.
 */
package uk.co.norbenex.me_at.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norbenex.util.Gender;

import java.util.ArrayList;
import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.bodyawareness.BodyAwarenessFragment;
import uk.co.norbenex.bodyawareness.BodySensationsListener;
import uk.co.norbenex.bodyawareness.BodyView;
import uk.co.norbenex.bodyawareness.Sensation;
import uk.co.norbenex.bodyawareness.SensationType;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.sections.JsExport;

public class BodySensationsScreen extends Screen implements BodySensationsListener {
    /**
     * Created in onCreate, so it is null before then; sensationsData and the proxy's advance check
     * for that.
     */
    private BodyAwarenessFragment mBodyAwarenessFragment;
    /**
     * Set in onAttach and handed to the body fragment in onCreate, which runs after attachment.
     */
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gender property is passed through toString before Gender.fromName, and mJSCoreBridge
        // and mJsScreen must already be usable when onCreate runs.
        mBodyAwarenessFragment = new BodyAwarenessFragment(false, Gender.fromName(mJSCoreBridge.get(mJsScreen, "gender").toString()));
        mBodyAwarenessFragment.setContext(mContext);
        mBodyAwarenessFragment.isForBodySensation = true;
        // Callbacks from the fragment come here first; the methods below pass them back to the
        // fragment around calls into the JS screen.
        mBodyAwarenessFragment.setBodySensationsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenView = inflater.inflate(R.layout.screen_body_sensation, container, false);
        //Add our fragment into the container
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The fragment goes under the child fragment manager into bodySensationRoot of the layout
        // just inflated; commit is asynchronous, so it is attached after this method returns.
        fragmentTransaction.add(R.id.bodySensationRoot, mBodyAwarenessFragment);
        fragmentTransaction.commit();

        return mScreenView;
    }

    /**
     * If the base class does not handle the item, it is treated as back and the screen animates
     * back; true is returned either way, so the item is always reported as consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            goBackAnimated();
        }
        return true;
    }

    @Override
    public void bvlOnSingleTapUp() {
        mBodyAwarenessFragment.bvlOnSingleTapUp();
    }

    @Override
    public void bvlOnEditSensation(BodyView.Side side, Sensation sensation) {
        mBodyAwarenessFragment.bvlOnEditSensation(side, sensation);
    }

    @Override
    public void bvlOnNewSensation(final BodyView.Side side, final Sensation sensation) {
        // The fragment records the sensation first, then configureScreen rebuilds the proxy and
        // reruns JS configure, and only then is didAddSensation invoked.
        mBodyAwarenessFragment.bvlOnNewSensation(side, sensation);
        configureScreen();
        mJSCoreBridge.invoke(mJsScreen, "didAddSensation");
    }

    @Override
    public boolean canAddSensation() {
        // Read from the JS screen on every call, so the answer can change as sensations are added.
        return mJSCoreBridge.get(mJsScreen, "canAddSensation").toBoolean();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public SensationType[] getSensationTypes() {
        // The keys come back as one comma-separated string; for example "pain,warm" gives two
        // keys, each then asked for its colour and name. Splitting an empty string yields a single
        // empty element, which the next check treats like no keys.
        String[] sensationKeys = mJSCoreBridge.invoke(mJsScreen, "sensationKeysForBodyPart").toString().split(",");
        // The default sensation types are used only when the JS side returns no keys.
        if (sensationKeys.length == 0 || (sensationKeys.length == 1 && sensationKeys[0].isEmpty()))
            return BodyAwarenessFragment.DEFAULT_SENSATIONS_MAP.values().toArray(new SensationType[0]);
        // Types keep the key order JS returned, and a repeated key produces a repeated entry.
        List<SensationType> sensationTypes = new ArrayList<>();
        for (int i = 0; i < sensationKeys.length; i++) {
            String sensationColour = mJSCoreBridge.invoke(mJsScreen, "sensationColourForKey", sensationKeys[i]).toString();
            String sensationName = mJSCoreBridge.invoke(mJsScreen, "sensationNameForKey", sensationKeys[i]).toString();
            SensationType sensationType = new SensationType(sensationColour, sensationName, sensationKeys[i]);
            sensationTypes.add(sensationType);
        }
        return sensationTypes.toArray(new SensationType[0]);
    }

    @Override
    public void configureScreen() {
        try {
            // A new proxy replaces the previous one on every call; if its construction throws, the
            // error is only printed and configure still runs with the proxy set earlier.
            mScreenProxy = new BodySensationsScreenProxy(mJSCoreBridge.context);
            mJSCoreBridge.setProxy(mJsScreen, mScreenProxy);
        } catch (JSException e) {
            e.printStackTrace();
        }
        mJSCoreBridge.invoke(mJsScreen, "configure");
        mScreenName = mJSCoreBridge.get(mJsScreen, "name").toString();

        // The host's top activity is cast to SurveyActivity, so this needs a SurveyActivity on
        // top.
        mNativeNavigationHandler = (SurveyActivity) JSSurveyHost.instance.getTopActivity();
    }

    /**
     * Builds one JSON string per sensation, holding its type key, its image x and y as both
     * position and normal, and an empty bodyPart. Without a fragment the array is returned empty.
     */
    public JSArray sensationsData() {

        JSArray sensationsArray = new JSArray(mJSCoreBridge.context, String.class);
        if (mBodyAwarenessFragment == null)
            return sensationsArray;
        for (Sensation sensation : mBodyAwarenessFragment.getSensationList()) {
            JSObject jsSensation = new JSObject(mJSCoreBridge.context);
            JSObject point = new JSObject(mJSCoreBridge.context);
            point.property("x", sensation.getImageX());
            point.property("y", sensation.getImageY());
            jsSensation.property("sensation", sensation.getType().key());
            jsSensation.property("position", point);
            jsSensation.property("normal", point);
            jsSensation.property("bodyPart", "");
            sensationsArray.add(jsSensation.toJSON());
        }
        return sensationsArray;
    }

    @Override
    public boolean canAdvance() {
        // This screen never advances by itself; advancing happens through the proxy's advance,
        // called from JS.
        return false;
    }


    /**
     * Exposes the BodySensationScreenJsExport methods to JS, registered on this proxy by
     * proxyMethods.
     */
    public class BodySensationsScreenProxy extends Screen.ScreenProxy implements BodySensationScreenJsExport {

        public BodySensationsScreenProxy(final JSContext context) throws JSException {
            super(context);
            JSCoreBridge.getInstance().proxyMethods(this, BodySensationScreenJsExport.class);

        }

        @Override
        public void advance() {
            super.advance();
            // The guide is stopped after the base advance, and only if the fragment has been
            // created.
            if (mBodyAwarenessFragment != null)
                mBodyAwarenessFragment.stopGuide();
        }

        @Override
        public JSArray sensationsData() {
            return BodySensationsScreen.this.sensationsData();
        }

    }

    /**
     * Methods JS may call on the proxy; updateSystemButtonsAnimated has no override here, so its
     * implementation is inherited from Screen.ScreenProxy.
     */
    interface BodySensationScreenJsExport extends JsExport {
        void advance();

        JSArray sensationsData();

        void updateSystemButtonsAnimated(Boolean animated);
    }
}
