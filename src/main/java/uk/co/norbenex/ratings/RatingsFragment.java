/*
 * Shows four rating buttons that fade in. The first tap reports the chosen rating to a listener,
 * fetches four numbers and writes them onto the buttons, then blocks further taps and adds a done
 * action to the action bar. The numbers come from the listener, or from the static list on
 * RatingsListener when no listener is set. When the fragment is destroyed, the listener is told
 * and then dropped.
 */
package uk.co.norbenex.ratings;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norbenex.app.AProgressionActionBarFragment;

import java.util.ArrayList;

import uk.co.norbenex.R;

public class RatingsFragment extends AProgressionActionBarFragment {
	private static final String TAG = "RatingsFragment";

	// View objects
	private View contentView;

	// Control variables
	private boolean hasRate;
	private RatingsListener mListener = null;
	private int worseRating;
	private int sameRating;
	private int betterRating;
	private int muchBetterRating;

	// Live of Class

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so the listener and rating fields, when the activity is
		// recreated, while onCreateView still rebuilds the view and resets hasRate.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each new view starts unrated, so the done action stays hidden until a tap, even if a
		// rating was made before the view was rebuilt.
		hasRate = false;

		contentView = inflater.inflate(R.layout.screen_ratings, container,
				false);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(2000);
		alphaAnimation.setFillAfter(true);
		contentView.findViewById(R.id.ratingLL).startAnimation(alphaAnimation);
		contentView.findViewById(R.id.ratingLL).setVisibility(View.VISIBLE);
		// All four buttons share one listener, which tells them apart by the tags it sets on the
		// first tap.
		contentView.findViewById(R.id.rateWorse).setOnClickListener(
				rateOnClickListener);
		contentView.findViewById(R.id.rateSame).setOnClickListener(
				rateOnClickListener);
		contentView.findViewById(R.id.rateBetter).setOnClickListener(
				rateOnClickListener);
		contentView.findViewById(R.id.rateMuchBetter).setOnClickListener(
				rateOnClickListener);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionBar(R.string.ratings);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mListener != null) {
			// Clearing the field after the call means didClose fires at most once for a given
			// listener and the reference is released.
			mListener.didClose();
			mListener = null;
		}
	}

	// Module access

	public void addRatingListener(RatingsListener newListener) {
		// Replaces any earlier listener, because only one is held.
		mListener = newListener;
	}

	// Action Bar
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The done action appears only after a tap sets hasRate and invalidates the menu.
		if (hasRate) {
			inflater.inflate(R.menu.common_done_action, menu);
		}
	}

	@Override
	public String getBackStackTag() {
		return TAG;
	}

	// OnClick

	View.OnClickListener rateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Tags 1 to 4 are assigned here, before v.getTag is read below, so tapping the third
			// button reports 3.
			Button worseButton = ((Button) contentView.findViewById(R.id.rateWorse));
			worseButton.setTag(Integer.valueOf(1));
			Button sameButton = ((Button) contentView.findViewById(R.id.rateSame));
			sameButton.setTag(Integer.valueOf(2));
			Button betterButton = ((Button) contentView.findViewById(R.id.rateBetter));
			betterButton.setTag(Integer.valueOf(3));
			Button muchBetterButton = ((Button) contentView.findViewById(R.id.rateMuchBetter));
			muchBetterButton.setTag(Integer.valueOf(4));

			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();

			display.getSize(size);
			int height = size.y;
			int width = size.x;

			if (mListener != null) {
				// Both callbacks receive the same tag value, and the second one gets an empty
				// string as its data.
				mListener.didSelectRating((Integer) v.getTag());
				mListener.didFinishRebalanceWithRatingAndData(
						(Integer) v.getTag(), "");
			}
			// A failed fetch is only printed, so the four fields keep their previous values (zero
			// on the first tap) and are still written onto the buttons.
			try {
				getRatings();
			} catch (Exception e) {
				e.printStackTrace();
			}
			int maxRating = Math.max(
					Math.max(betterRating, muchBetterRating),
					Math.max(
							worseRating,
							sameRating));

			LinearLayout rateTextsLayout = ((LinearLayout) contentView
					.findViewById(R.id.rateTextsLL));

			// Slides the text row sideways by a dimension resource over one second, and fillAfter
			// holds it at the end position.
			TranslateAnimation animation = new TranslateAnimation(0, getResources().getDimension(R.dimen.rating_text_animation_distance), 0,
					0);
			animation.setDuration(1000);
			animation.setFillAfter(true);
			rateTextsLayout.startAnimation(animation);
			worseButton.setText(String.valueOf(worseRating));
			sameButton.setText(String.valueOf(sameRating));
			betterButton.setText(String.valueOf(betterRating));
			muchBetterButton.setText(String.valueOf(muchBetterRating));
			// The tapped button's background is saved before all four are reset to the empty
			// drawable and is then restored on that button alone, so only the choice stays
			// highlighted.
			Drawable bg = v.getBackground();
			worseButton.setBackgroundResource(R.drawable.empty_button);
			sameButton.setBackgroundResource(R.drawable.empty_button);
			betterButton.setBackgroundResource(R.drawable.empty_button);
			muchBetterButton.setBackgroundResource(R.drawable.empty_button);
			v.setBackground(bg);

			hasRate = true;
			// Rebuilds the menu so that onCreateOptionsMenu sees hasRate as true.
			getActivity().invalidateOptionsMenu();
			
			// Removing the listeners makes the rating a one-time choice for this view.
			worseButton.setOnClickListener(null);
			sameButton.setOnClickListener(null);
			betterButton.setOnClickListener(null);
			muchBetterButton.setOnClickListener(null);
		}

		// Parses four strings in the fixed order worse, same, better, much better. A list of any
		// other size throws before any field changes. A non-numeric entry throws
		// NumberFormatException after the earlier fields are already set. For example,
		// ["5","2","0","1"] sets worseRating to 5 and muchBetterRating to 1.
		private void getRatings() throws Exception {
			ArrayList<String> ratingAL;
			if (mListener != null) {
				ratingAL = mListener.getRatings();
			} else {
				// Without a listener, the static list on RatingsListener is used instead.
				ratingAL = RatingsListener.ratingAL;
			}
			if (ratingAL.size() != 4) {
				throw new Exception("getRatings: Ratings size cannot be != 4");
			}
			worseRating = Integer.parseInt(ratingAL.get(0));
			sameRating = Integer.parseInt(ratingAL.get(1));
			betterRating = Integer.parseInt(ratingAL.get(2));
			muchBetterRating = Integer.parseInt(ratingAL.get(3));
		}
	};

}
