/*
 * Holds one point on the emotion wheel: an icon drawable id, an angle in degrees, a key, a fill
 * colour and a text colour as strings for Color.parseColor, and the sub-mood words offered as
 * tags. The constructor routes every value through its setter. Key and icon id have only private
 * setters, so they stay fixed after construction, while angle, colours and sub-moods can still be
 * changed.
 */
package uk.co.norbenex.emotionalawareness;

public class Emotion {
    private int mIconResourceId;
    private String mColorString;
    private String mColorTextString;
    /**
     * Degrees clockwise on the wheel; the fragment compares it with a slider fraction multiplied
     * by 360, so values lie in 0 to 360.
     */
    private float mAngle;
    private String mKey;
    /**
     * Stored and returned as the same array instance, so edits through getSubMoods change this
     * emotion's tags.
     */
    private String[] mSubMoods;


    public Emotion(int iconResourceId, float angle, String key, String colorString, String colorTextString, String[] subMoods) {
        this.setIconResourceId(iconResourceId);
        this.setAngle(angle);
        this.setKey(key);
        this.setColorString(colorString);
        this.setColorTextString(colorTextString);
        this.setSubMoods(subMoods);
    }

    public int getIconResourceId() {
        return mIconResourceId;
    }

    public String getColorString() {
        return mColorString;
    }

    public void setColorString(String colorString) {
        this.mColorString = colorString;
    }

    public String getColorTextString() {
        return mColorTextString;
    }

    public void setColorTextString(String colorTextString) {
        this.mColorTextString = colorTextString;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    public String getKey() {
        return mKey;
    }

    public String[] getSubMoods() {
        return mSubMoods;
    }

    public void setSubMoods(String[] subMoods) {
        this.mSubMoods = subMoods;
    }

    private void setKey(String key) {
        this.mKey = key;
    }

    private void setIconResourceId(int iconResourceId) {
        this.mIconResourceId = iconResourceId;
    }
}
