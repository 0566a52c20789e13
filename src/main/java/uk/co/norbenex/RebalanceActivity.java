/*
 * Runs the rebalance exercise as a fixed sequence of fragments in one container, with a
 * HorizontalStepView above them marking progress. The order comes from the insertion order of
 * FRAGMENT_INFO_HASH_MAP. When a fragment moves forward, onForwardFrom finds the entry after its
 * class's simple name, redraws the step dots, creates the next fragment by reflection, optionally
 * calls a method on it and starts it. currentProgressStep is shared by Up navigation, the step
 * view and the saved instance state, so each path that changes the shown step updates it.
 */
package uk.co.norbenex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.baoyachi.stepview.HorizontalStepView;
import com.baoyachi.stepview.bean.StepBean;
import com.norbenex.app.AProgressionActionBarActivity;
import com.norbenex.app.AProgressionActionBarFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.norbenex.allowing.AllowingFragment;
import uk.co.norbenex.begin.BeginFragment;
import uk.co.norbenex.bodyawareness.BodyAwarenessFragment;
import uk.co.norbenex.bodyscan.BodyScanFragment;
import uk.co.norbenex.breathingguide.BreathGuideFragment;
import uk.co.norbenex.emotionalawareness.EmotionalAwarenessFragment;
import uk.co.norbenex.intro.IntroFragment;
import uk.co.norbenex.ratings.RatingsFragment;

public class RebalanceActivity extends AProgressionActionBarActivity implements RebalanceListener {
    protected String mBodyAwarenessJSONRepresentation;
    protected String mEmotionalAwarenessJSONRepresentation;
    protected HorizontalStepView mStepsView;

    List<StepBean> mstepsBeanList;

    /**
     * One entry per fragment. A progressStep of -1 marks the start screen, which has no dot; the
     * two-argument constructor makes the step bar visible.
     */
    protected static class FragmentInfo {
        private Class clazz;
        private int progressStep;
        private boolean progressBarIsVisible;

        FragmentInfo(int progressStep, Class clazz, boolean progressBarIsVisible) {
            this.clazz = clazz;
            this.progressBarIsVisible = progressBarIsVisible;
            this.progressStep = progressStep;
        }

        FragmentInfo(int progressStep, Class clazz) {
            this.clazz = clazz;
            this.progressBarIsVisible = true;
            this.progressStep = progressStep;
        }

        public int getProgressStep() {
            return progressStep;
        }

        public boolean isProgressBarIsVisible() {
            return progressBarIsVisible;
        }

        public Class getClazz() {
            return clazz;
        }
    }

    /**
     * Declared as HashMap but built as a LinkedHashMap, whose iteration follows insertion order;
     * getNextFragmentName relies on that. Keys must equal each fragment class's getSimpleName. The
     * eight entries give seven dots, for steps 0 to 6.
     */
    protected static final HashMap<String, FragmentInfo> FRAGMENT_INFO_HASH_MAP = new LinkedHashMap<String, FragmentInfo>() {
        {
            put("BeginFragment", new FragmentInfo(-1, BeginFragment.class, false));
            put("IntroFragment", new FragmentInfo(0, IntroFragment.class));
            put("BreathGuideFragment", new FragmentInfo(1, BreathGuideFragment.class));
            put("BodyScanFragment", new FragmentInfo(2, BodyScanFragment.class));
            put("BodyAwarenessFragment", new FragmentInfo(3, BodyAwarenessFragment.class));
            put("EmotionalAwarenessFragment", new FragmentInfo(4, EmotionalAwarenessFragment.class));
            put("AllowingFragment", new FragmentInfo(5, AllowingFragment.class));
            put("RatingsFragment", new FragmentInfo(6, RatingsFragment.class));
        }
    };

    /**
     * -1 means the start screen, before any dot; it is saved to and restored from the instance
     * state bundle.
     */
    protected int currentProgressStep = -1;

    private static final String STATE_PROGRESS_STEP = "currentProgressStep";

    private ActionBar mActionBar;

    public RebalanceActivity() {
        mFragmentContainerId = R.id.stepFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up from the start screen closes the activity; from any step it moves the indicator one
        // step back and then lets the superclass handle the item. For example, at step 0
        // (IntroFragment) Up gives -1 and hides the bar.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(currentProgressStep == -1) {
                    finish();
                    return true;
                } else {
                    currentProgressStep--;
                    if(currentProgressStep == -1) mStepsView.setVisibility(View.GONE);
                    else setCompletedPosition(currentProgressStep);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the dot list from scratch: one dot per map entry except the first, marked 1 when
     * its index is at or below position and -1 after it. With position 2, dots 0 to 2 are 1 and
     * dots 3 to 6 are -1; position -1 leaves all seven at -1.
     */
    protected void setCompletedPosition(int position) {
        currentProgressStep = position;
        mstepsBeanList.clear();
        for(int i = 0; i < FRAGMENT_INFO_HASH_MAP.size() - 1; i++) {
            int state = 1;
            if(position < i) state = -1;
            mstepsBeanList.add(new StepBean("", state));
        }
        mStepsView.setStepViewTexts(mstepsBeanList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the action bar background a solid colour
        ColorDrawable colClr = new ColorDrawable(getResources().getColor(R.color.rebalance_action_bar_colour));
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);

        // Change action bar colour
        mActionBar.setBackgroundDrawable(colClr);
        mActionBar.setStackedBackgroundDrawable(colClr);



        setContentView(R.layout.fragment_step_progress_activity);
        mFragmentContainerId = R.id.stepFragment;
        mFragmentManager = getSupportFragmentManager();

        mStepsView = (HorizontalStepView) this.findViewById(R.id.stepsView);
        mstepsBeanList = new ArrayList<StepBean>();
        // The list is empty here; dots appear only once setCompletedPosition fills it.
        mStepsView.setStepViewTexts(mstepsBeanList)
                .setStepsViewIndicatorUnCompletedLineColor(Color.parseColor("#FFFFFF"))
                .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(this.getBaseContext(), R.drawable.circle))
                .setStepsViewIndicatorDefaultIcon(ContextCompat.getDrawable(this.getBaseContext(), R.drawable.dot))
                .setStepsViewIndicatorCompletedLineColor(Color.parseColor("#FFFFFF"));
        // Hidden until a step with a visible bar is reached or restored.
        mStepsView.setVisibility(View.GONE);

        // Only a fresh start adds BeginFragment; after recreation only the step indicator is
        // restored here, and a saved -1 leaves it hidden.
        if (savedInstanceState == null) startFragment(new BeginFragment());
        else {
            int restoredStep = savedInstanceState.getInt(STATE_PROGRESS_STEP, -1);
            if (restoredStep != -1) {
                setCompletedPosition(restoredStep);
                mStepsView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PROGRESS_STEP, currentProgressStep);
    }

    /**
     * Returns the key after fromFragmentName in map order, e.g. BodyScanFragment gives
     * BodyAwarenessFragment. If the name is the last key or is absent, the loop ends without a
     * match and the first key, BeginFragment, is returned.
     */
    protected String getNextFragmentName(String fromFragmentName) {
        boolean nextRequired = false;
        for (Map.Entry<String, FragmentInfo> entry : FRAGMENT_INFO_HASH_MAP.entrySet()) {
            if (nextRequired) {
                return entry.getKey();
            } else {
                if (entry.getKey().equals(fromFragmentName)) nextRequired = true;
            }
        }
        //default case
        return (String) FRAGMENT_INFO_HASH_MAP.keySet().toArray()[0];

    }

    /**
     * The indicator is updated before the fragment is created. newInstance needs an accessible
     * no-argument constructor. A non-null method is invoked on the new fragment with args before
     * startFragment, so it can configure the fragment before it is shown. Reflection exceptions
     * are printed and the next fragment is not started.
     */
    protected void onForwardFrom(AProgressionActionBarFragment fromFragment, Method method, Object... args) {
        String nextFragmentName = getNextFragmentName(fromFragment.getClass().getSimpleName());
        FragmentInfo nextFragmentInfo = FRAGMENT_INFO_HASH_MAP.get(nextFragmentName);
        try {
            setCompletedPosition(nextFragmentInfo.getProgressStep());
            mStepsView.setVisibility(nextFragmentInfo.isProgressBarIsVisible() ? View.VISIBLE : View.GONE);
            AProgressionActionBarFragment nextFragment = (AProgressionActionBarFragment) nextFragmentInfo.getClazz().newInstance();

            //We need to set the rebalance listener so that body awareness forward action can move step progress bar too
            if (nextFragment instanceof BodyAwarenessFragment) ((BodyAwarenessFragment) nextFragment).setRebalanceListener(this);

            if (method != null) method.invoke(nextFragment, args);
            startFragment(nextFragment);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onForwardFrom(AProgressionActionBarFragment fromFragment) {
        // The cast passes a null array rather than wrapping null in a one-element array; method is
        // null, so args is never used.
        onForwardFrom(fromFragment, null, (Object[]) null);
    }


    @Override
    public void bodyDidMoveWithAnimation(TranslateAnimation animation) {
        mStepsView.startAnimation(animation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
