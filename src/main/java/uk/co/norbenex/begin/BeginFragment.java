/*
 * Start screen with no state of its own. It inflates a fixed layout, offers a start action in the
 * options menu and sets its title and background each time it resumes.
 */
package uk.co.norbenex.begin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbenex.app.AProgressionActionBarFragment;

import uk.co.norbenex.R;

public class BeginFragment extends AProgressionActionBarFragment
{
	private static final boolean DEBUG_STATES = false;

	private static final String TAG = "BeginFragment";

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.common_start_action, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflator, container, savedInstanceState);
		// The superclass result is discarded; only this inflated layout becomes the view.
		return inflator.inflate(R.layout.screen_begin, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Title and background are reapplied on every resume, so they still hold after returning
		// from another screen.
		this.setActionBar(R.string.title_begin);
		this.setBackgroundResource(R.color.gradient_background_outer_colour);
	}

	@Override
	public String getBackStackTag()
	{
		return BeginFragment.TAG;
	}
}
