/*
 * Base fragment for steps shown by AProgressionActionBarActivity. It keeps the activity it is
 * attached to, finds the action bar and the progression host only when first needed, and drops
 * every cached reference on detach. The next, done and start menu items all go through onForward
 * to the host's onForwardFrom, which picks the following step. onForwardTo asks the host to show a
 * given fragment. The host calls onBackKeyWasConsumed and getBackStackTag, and subclasses define
 * both.
 */
package com.norbenex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norbenex.R;

/**
 * Base class for fragments hosted by AProgressionActionBarActivity.
 */
public abstract class AProgressionActionBarFragment extends Fragment {

    private final static String LOG_TAG = "ActionBarFragment";
    /**
     * Set only when the attached activity is an AProgressionActionBarActivity and stays null
     * otherwise, so every call through it is guarded.
     */
    private AProgressionActionBarActivity mProgressionActionBarActivity;
    private AppCompatActivity mActionBarActivity;
    private ActionBar mActionBar;
    private Activity mActivity;
    protected Context mContext;

    // ----------------------------------------------------------------
    // Fragment members
    // ----------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
        // Subclasses can use mContext, but it is null before attach and after detach.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, the menu items handled below would never reach this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resolve the host reference here so resume notices are sent even before any forward
        // action has run.
        ensureProgressionActionBarActivityReference();
        if (mProgressionActionBarActivity != null) {
            mProgressionActionBarActivity.onFragmentResumed(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // All three actions take the same path, and the host decides what comes next.
            case R.id.next_action:
            case R.id.done_action:
            case R.id.start_action: {
                onForward();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing these lets the ensure methods resolve them again against a new activity after a
        // later attach.
        mProgressionActionBarActivity = null;
        mActionBarActivity = null;
        mActivity = null;
        mContext = null;
        mActionBar = null;
    }

    // ----------------------------------------------------------------
    // Class members
    // ----------------------------------------------------------------

    private void ensureActionBarReference() {
        // Only a non-null action bar is cached, so a null support action bar is looked up again on
        // the next call.
        if (mActionBar != null) {
            return;
        }

        if (mActivity == null) {
            Log.e(LOG_TAG, "Unable to get action bar when activity is null");
            return;
        }

        if (!(mActivity instanceof AppCompatActivity)) {
            Log.e(LOG_TAG, "Unable to get action bar when activity is not an action bar activity");
            return;
        }

        mActionBarActivity = (AppCompatActivity) mActivity;
        mActionBar = mActionBarActivity.getSupportActionBar();
    }

    private void ensureProgressionActionBarActivityReference() {
        if (mProgressionActionBarActivity != null) {
            return;
        }

        if (mActivity == null) {
            Log.e(LOG_TAG, "Unable to get action bar when activity is null");
            return;
        }

        if (!(mActivity instanceof AProgressionActionBarActivity)) {
            Log.e(LOG_TAG, "Unable to get reference when activity is not a progression action bar activity");
            return;
        }

        mProgressionActionBarActivity = (AProgressionActionBarActivity) mActivity;
    }

    protected void setActionBar(String title, boolean displayHomeAsUpEnabled) {
        ensureActionBarReference();

        if (mActionBar != null) {
            // A null title keeps the current title but still updates the up indicator.
            if (title != null) {
                mActionBar.setTitle(title);
            }

            mActionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        }
    }

    protected void setActionBar(String title) {
        setActionBar(title, true);
    }

    protected void setActionBar(int titleResId, boolean displayHomeAsUpEnabled) {
        // The resource is resolved through the activity, so nothing happens before attach or after
        // detach.
        if (mActivity != null) {
            setActionBar(mActivity.getString(titleResId), displayHomeAsUpEnabled);
        }
    }

    protected void setActionBar(int titleResId) {
        setActionBar(titleResId, true);
    }

    protected void setBackgroundResource(int resId) {
        if (mActivity != null) {
            // This changes the activity's content root, not this fragment's own view, so every
            // fragment later shown in it keeps the new background.
            View root = mActivity.findViewById(android.R.id.content);

            if (root != null) {
                root.setBackgroundResource(resId);
            }
        }
    }

    /**
     * The host checks this on back or up, and returning true stops it from popping the back stack
     * or finishing the activity.
     */
    public boolean onBackKeyWasConsumed() {
        return false;
    }

    /**
     * The host uses this value as both the fragment tag and the back stack entry name, then finds
     * the visible fragment by it after a pop.
     */
    public abstract String getBackStackTag();

    protected void onForward() {
        ensureProgressionActionBarActivityReference();

        if (mProgressionActionBarActivity != null) {
            // The fragment passes itself, and the host decides which fragment follows.
            mProgressionActionBarActivity.onForwardFrom(this);
        }
    }

    protected void onForwardTo(AProgressionActionBarFragment fragment) {
        ensureProgressionActionBarActivityReference();

        if (mProgressionActionBarActivity != null) {
            mProgressionActionBarActivity.onForwardTo(fragment);
        }
    }
}
