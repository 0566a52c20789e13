package uk.co.norbenex.intro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.norbenex.R;
import uk.co.norbenex.SyncedAudioTextFragment;

/**
 * First step of the sequence after the begin screen: the spoken introduction, with its text synced
 * to the audio. It moves on by itself when the audio ends.
 */
public class IntroFragment extends SyncedAudioTextFragment {

    public static final String TAG = "IntroFragment";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment and its playback state across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.screen_intro, container, false);

        initialize(inflater, container, savedInstanceState);

        // Fully transparent, so the screen background shows behind the text.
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

        setActionBar(R.string.title_intro);

        setBackgroundResource(com.norbenex.R.color.calm_background_outer_colour);
    }

    @Override
    protected void onComplete() {
        super.onComplete();

        onForward();
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }
}
