package uk.co.norbenex.bodyawareness;

/** A given type of sensation. */
public class SensationType {
	
	/** Colour used to draw it in the model and in the list UI. */
	private String mColour;

	/** The human readable name of the sensation. */
	private String mDisplayNameString;
	
	/** The sensation type's unique name. */
	private String mKey;
	
	/**
	 * The colour string must be parseable by Color.parseColor, since both the body view and the
	 * type list tint with it.
	 */
	public SensationType(String colourString, String displayNameString, String key) {
		mColour = colourString;
		mDisplayNameString = displayNameString;
		mKey = key;
	}
	
	String getColour() {
		return mColour;
	}
	
	String getDisplayNameString() {
		return mDisplayNameString;
	}
	
	/** Unique key of the sensation type. */
	public String key() {
		return mKey;
	}
}
