/*
 * Shows the body-scan screen on top of SyncedAudioTextFragment, keeping the fragment instance
 * across configuration changes. onCreateView inflates its own layout into mContentView before
 * running the shared initialize step, then makes the text fade view fully transparent. When the
 * exercise completes, it runs the superclass completion and then moves straight on with onForward.
 * The constant tag below identifies its back stack entry.
 */
package uk.co.norbenex.bodyscan;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.norbenex.R;
import uk.co.norbenex.SyncedAudioTextFragment;

public class BodyScanFragment extends SyncedAudioTextFragment {

    /**
     * getBackStackTag returns this value, so it names this screen's back stack entry even though
     * it differs from the class name.
     */
    public static final String TAG = "MeditationFragment";

    private static final boolean DEBUG_STATES = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // mContentView is assigned before initialize runs, the same order BreathGuideFragment uses
        // before its own view lookups.
        mContentView = inflater.inflate(
                R.layout.screen_body_scan, container, false);

        initialize(inflater, container, savedInstanceState);

        // "#00000000" has alpha zero, so the fade view draws nothing over the text.
        mTextFade.setBackgroundColor(Color.parseColor("#00000000"));

        return mContentView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflator) {
        menuInflator.inflate(R.menu.common_next_action, menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBar(R.string.body_scan);

        setBackgroundResource(com.norbenex.R.color.calm_background_outer_colour);
    }

    @Override
    protected void onComplete() {
        super.onComplete();

        // The superclass completion runs first, then the screen advances without waiting for the
        // user.
        onForward();
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }
}
