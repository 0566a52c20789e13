package uk.co.norbenex.bodyawareness;

/**
 * Holds a point in the body image's bitmap pixel coordinates. Only its type can change after
 * creation.
 */
public class Sensation {
	
	private SensationType mType;
	
	/** Image coordinates; X increases as you move right on the avatar/model, Y increase as you move
	 * down. */
	private int mImageX, mImageY;
	
	public Sensation(SensationType type, int imageX, int imageY) {
		mType = type;
		mImageX = imageX;
		mImageY = imageY;
	}
	
	public SensationType getType() {
		return mType;
	}
	
	public void setType(SensationType type) {
		mType = type;
	}

	public int getImageX() {
		return mImageX;
	}

	public int getImageY() {
		return mImageY;
	}
}
