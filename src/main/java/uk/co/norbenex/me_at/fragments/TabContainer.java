/*
 * Whenever it is added, saves a reference to itself under key mFragment through the activity's
 * fragment manager.
 */
package uk.co.norbenex.me_at.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class TabContainer extends Fragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (isAdded()) {
            getActivity().getSupportFragmentManager().putFragment(outState, "mFragment", this);
        }
    }
}
