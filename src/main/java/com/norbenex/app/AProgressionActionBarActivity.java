package com.norbenex.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * An activity that hosts fragments that have action bars to facilitate a
 * progression through a series of fragments. Typically used to host a series
 * of fragments in a wizard fashion.
 */
public abstract class AProgressionActionBarActivity extends AppCompatActivity {

    protected int mFragmentContainerId;
    protected AProgressionActionBarFragment mCurrentFragment;
    protected FragmentManager mFragmentManager;

    /** Constructor */
    protected AProgressionActionBarActivity() {
        super();

        // By default, fragments replace the activity's whole content view.
        mFragmentContainerId = android.R.id.content;
    }

    /**
     * Constructor with non-standard content view.
     * @param   containerViewId Resource ID of a view used to host
     *          fragments
     */
    protected AProgressionActionBarActivity(int containerViewId) {
        super();

        mFragmentContainerId = containerViewId;
    }

    // ----------------------------------------------------------------
    // Activity members
    // ----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow takes the same path as the back key.
            case android.R.id.home: {
                onBack();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    // ----------------------------------------------------------------
    // Class members
    // ----------------------------------------------------------------

    /**
     * Show the passed fragment as the current visible fragment.
     * @param   fragment    Fragment to show
     */
    protected void startFragment(AProgressionActionBarFragment fragment) {
        // Tracked so onBack can offer the back event to this fragment first.
        mCurrentFragment = fragment;

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // Use global activity open/close animation
        Resources res = Resources.getSystem();
        int openEnter = res.getIdentifier("activity_open_enter", "anim", "android");
        int openExit = res.getIdentifier("activity_open_exit", "anim", "android");
        int closeEnter = res.getIdentifier("activity_close_enter", "anim", "android");
        int closeExit = res.getIdentifier("activity_close_exit", "anim", "android");
        // getIdentifier returns 0 for a missing resource; the animations are set only when all
        // four exist, otherwise the default transition is kept.
        if (openEnter != 0 && openExit != 0 && closeEnter != 0 && closeExit != 0) {
            transaction.setCustomAnimations(openEnter, openExit, closeEnter, closeExit);
        }

        String tag = fragment.getBackStackTag();

        transaction.replace(mFragmentContainerId, fragment, tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Subclasses choose the step that follows the given fragment.
     */
    protected abstract void onForwardFrom(AProgressionActionBarFragment fragment);

    protected void onForwardTo(AProgressionActionBarFragment fragment) {
        startFragment(fragment);
    }

    protected void onBack() {
        // Allow the current fragment to consume the event
        if (mCurrentFragment == null || !mCurrentFragment.onBackKeyWasConsumed()) {
            // Pop only while another entry sits beneath the current one; popping the first step
            // would leave the container empty, so the activity finishes instead.
            if (mFragmentManager.getBackStackEntryCount() > 1) {
                // The immediate pop makes the count and top entry read next already reflect it.
                mFragmentManager.popBackStackImmediate();

                // Entry names equal fragment tags because startFragment passes the same tag to
                // replace and addToBackStack, so the tag lookup finds the now visible fragment.
                FragmentManager.BackStackEntry lastEntry =
                        mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() -
                                1);

                // Retrieve reference of now visible fragment
                mCurrentFragment = null;
                if (lastEntry != null) {
                    String entryName = lastEntry.getName();
                    Fragment fragment = mFragmentManager.findFragmentByTag(entryName);
                    if (fragment != null && fragment instanceof AProgressionActionBarFragment) {
                        mCurrentFragment = (AProgressionActionBarFragment) fragment;
                    }
                }
            } else {
                finish();
            }
        }
    }

    /** Called by child fragments when they are resumed.
     * @param   fragment    Fragment that was resumed
     */
    public void onFragmentResumed(Fragment fragment) {
        // no-op
    }
}
