package uk.co.norbenex.ratings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receives the events of RatingsFragment and supplies the counts shown on its four buttons.
 */
public interface RatingsListener {
	/**
	 * Counts shown when there is no listener: worse, same, better, much better.
	 */
	ArrayList<String> ratingAL = new ArrayList<>(Arrays.asList("0", "0", "0", "0"));

	/**
	 * rating is 1 (worse) to 4 (much better).
	 */
	void didSelectRating(int rating);

	void didClose();

	void didFinishRebalanceWithRatingAndData(int rating, String data);

	/**
	 * Four integer strings, in button order: worse, same, better, much better.
	 */
	ArrayList<String> getRatings();
}
