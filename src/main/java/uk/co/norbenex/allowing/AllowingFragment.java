/*
 * Fragment for the allowing screen. It inflates its own layout and hands the rest of the setup to
 * the inherited initialize. It also offers a next action in the menu and calls onForward by itself
 * once the inherited onComplete hook runs.
 */
package uk.co.norbenex.allowing;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.norbenex.R;
import uk.co.norbenex.SyncedAudioTextFragment;

public class AllowingFragment extends SyncedAudioTextFragment
{
	public static final String TAG = "AllowingFragment";

	private static final boolean DEBUG_STATES = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflator, container, savedInstanceState);
		mContentView = inflator.inflate(R.layout.screen_allowing, container, false);
		this.initialize(inflator, container, savedInstanceState);
		// Applied after initialize, this gives the fader a fully transparent background so the
		// screen colour shows through.
		mTextFade.setBackgroundColor(Color.parseColor("#00000000"));
		return mContentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.common_next_action, menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.setActionBar(R.string.allowing);
		// This colour comes from the com.norbenex R class, not from this app's own R.
		this.setBackgroundResource(com.norbenex.R.color.calm_background_outer_colour);
	}

	@Override
	protected void onComplete()
	{
		super.onComplete();
		this.onForward();
	}

	@Override
	public String getBackStackTag()
	{
		return AllowingFragment.TAG;
	}
}
