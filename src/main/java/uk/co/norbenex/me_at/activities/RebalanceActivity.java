/*
 * Adapts the library's rebalance flow to a JavaScript delegate taken from JSSurveyHost when the
 * activity is created. Leaving the AllowingFragment builds a RatingsListener that sends close and
 * finish events to the delegate and reads the rating list from its "userRatings" property. That
 * listener goes to the superclass together with a reflected addRatingListener method; other
 * fragments use the default forwarding.
 */
package uk.co.norbenex.me_at.activities;

import android.os.Bundle;

import com.norbenex.app.AProgressionActionBarFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.allowing.AllowingFragment;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.ratings.RatingsFragment;
import uk.co.norbenex.ratings.RatingsListener;

public class RebalanceActivity extends uk.co.norbenex.RebalanceActivity{

	public static final int RESOURCE_CODE=0;

	/**
	 * Captured once in onCreate, so a later change to JSSurveyHost.addOnDelegate does not reach
	 * this activity.
	 */
	private JSObject delegate;
	private int mRating;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		delegate = JSSurveyHost.addOnDelegate;
    }

	@Override
    protected void onForwardFrom(AProgressionActionBarFragment fragment) {

		if (fragment instanceof AllowingFragment) {
			Method method;

			RatingsListener mRatingListener = new RatingsListener() {
				@Override
				public void didSelectRating(int selectedRating) {
					// The selected rating is only kept in this activity; no delegate call is made
					// here.
					RebalanceActivity.this.mRating = selectedRating;
				}

				@Override
				public void didClose() {
					JSCoreBridge.getInstance().invoke(delegate, "didClose");
					JSCoreBridge.getInstance().invoke(delegate, "didDisappear");
				}

				@Override
				public void didFinishRebalanceWithRatingAndData(int did_complete_rebalance, String data) {
					JSCoreBridge.getInstance().invoke(delegate, "didFinishRebalanceWithRatingAndData", did_complete_rebalance, "{}");
				}

				@Override
				public ArrayList<String> getRatings() {
					// The ratings are read from the delegate each time they are requested, so the
					// list reflects its current "userRatings" value.
					JSValue ratings = JSCoreBridge.getInstance().get(delegate, "userRatings");
					return JSCoreBridge.getInstance().toStringArray(ratings);
				}

			};

			// The single parameter type makes getMethod resolve
			// addRatingListener(RatingsListener). If it is not found, the exception is printed and
			// the superclass forwarding is skipped for this fragment.
			Class parms[] = new Class[1];
			parms[0] = RatingsListener.class;

			try {
				method = RatingsFragment.class.getMethod("addRatingListener" , parms);
				super.onForwardFrom(fragment, method, mRatingListener);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
        }
        else if (fragment instanceof RatingsFragment) {
            ((RatingsFragment) fragment).onDestroy();
        }
        else {
            super.onForwardFrom(fragment);
        }

    }
}
