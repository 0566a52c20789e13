/*
 * Contract between the body view and the screen that hosts it. The host supplies the selectable
 * sensation types, is told of new and edited sensations and of taps, and answers whether the user
 * may move on or add more. DEFAULT_SENSATIONS_MAP holds the built-in types.
 */
package uk.co.norbenex.bodyawareness;

import java.util.LinkedHashMap;

import uk.co.norbenex.bodyawareness.BodyView.Side;

public interface BodySensationsListener
{
	/**
	 * LinkedHashMap keeps insertion order, so the types are listed from warm to other; each key
	 * matches the last argument of its SensationType.
	 */
	public static final LinkedHashMap<String, SensationType> DEFAULT_SENSATIONS_MAP = new LinkedHashMap<String, SensationType>()
			{
		{
		put("warm", new SensationType("#EE0022", "Warm", "warm"));
		put("cool", new SensationType("#0091FF", "Cool", "cool"));
		put("light", new SensationType("#FFD500", "Light", "light"));
		put("heavy", new SensationType("#BC793D", "Heavy", "heavy"));
		put("tense", new SensationType("#A238FF", "Tense", "tense"));
		put("sore", new SensationType("#FF9500", "Sore", "sore"));
		put("aching", new SensationType("#C05F7C", "Aching", "aching"));
		put("itchy", new SensationType("#B7E887", "Itchy", "itchy"));
		put("tingly", new SensationType("#FF359C", "Tingly", "tingly"));
		put("numb", new SensationType("#FFD9FD", "Numb", "numb"));
		put("other", new SensationType("#CCCCCC", "Other", "other"));
		}
	};

	SensationType[] getSensationTypes();

	public void bvlOnNewSensation(Side side, Sensation sensation);

	public void bvlOnEditSensation(Side side, Sensation sensation);

	public void bvlOnSingleTapUp();

	public boolean canAdvance();

	public boolean canAddSensation();
}
