/*
 * Lets the user pick an emotion by dragging a circular slider around a wheel of faces, then choose
 * sub-mood tags in an EmotionView. onCreateView wires slider and view, with the fragment as the
 * view's listener so tag changes show or hide the next action in the menu. Each slider move is
 * turned into a fraction of a turn, matched against the emotions' angles, and either switches
 * emotion or steps through the in-between faces that calculateSubEmotions prepares. When embedded
 * in a section the fragment hides its overlay text, tightens margins and adds no options menu;
 * getJSONRepresentation exports the chosen key.
 */
package uk.co.norbenex.emotionalawareness;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import me.mitador.circularslider.CircularSlider;

import uk.co.norbenex.R;
import uk.co.norbenex.SyncedAudioTextFragment;
import uk.co.norbenex.Utils;

public class EmotionalAwarenessFragment extends SyncedAudioTextFragment implements View.OnTouchListener, CircularSlider.OnSliderMovedListener, EmotionListener {

    private static final String TAG = "EmotionalAwarenessFr";
    private static final boolean DEBUG_STATES = true;

    /**
     * Passed to the view in onCreateView; setEmotionListener can replace it later.
     */
    private EmotionListener emotionListener = this;

    /**
     * When false, onCreateView skips initialize, the guide setup inherited from
     * SyncedAudioTextFragment.
     */
    public boolean mWithGuide = true;
    private float mEmotionImageViewHeight = 0;

    private EmotionView mEmotionLayout;
    private Emotion[] emotions;
    /**
     * Empty until the first calculation, so the sub-face loop in onSliderMoved does nothing before
     * then.
     */
    private Emotion[] subEmotions = new Emotion[0];
    private CircularSlider mCircularSlider;
    /**
     * Index into emotions of the segment the slider is in.
     */
    private int mEmotionIndex;
    private Emotion mSelectedEmotion;
    private MenuInflater mMenuInflator;

    /**
     * Set only when not embedded; didAddEmotion and didDeleteEmotion skip menu work while it is
     * null.
     */
    private Menu mMenu;
    private Boolean mIsEmbeddedInSection = false;

    public EmotionalAwarenessFragment() {
    }

    public EmotionalAwarenessFragment(boolean withGuide, boolean isEmbeddedInSection, float imageViewHeight) {
        mWithGuide = withGuide;
        // Kept as the inverse of withGuide for the superclass.
        mGuideDisabled = !withGuide;
        mIsEmbeddedInSection = isEmbeddedInSection;
        mEmotionImageViewHeight = imageViewHeight;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmotionIndex = 0;
        // A retained instance keeps the constructor flags and mEmotionIndex across configuration
        // changes, since these are not saved in a Bundle; onCreateView then rebuilds the view at
        // that index.
        setRetainInstance(true);
        if (mIsEmbeddedInSection) {
            // This disables the check/next button on the action-bar
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the home item if the menu has one, before the superclass prepares the rest.
        MenuItem item = menu.findItem(android.R.id.home);
        if (item != null) {
            item.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        if (mIsEmbeddedInSection) {
            // This disables the check/next button on the action-bar
            setHasOptionsMenu(false);
        }

        // Inflate the layout for this fragment
        // Get references
        mContentView = inflater.inflate(R.layout.screen_emotional_awareness, container, false);
        if (mWithGuide)
            initialize(inflater, container, savedInstanceState);

        mCircularSlider = (CircularSlider) mContentView.findViewById(R.id.circular);
        mCircularSlider.setStartAngle(Math.PI);
        mEmotionLayout = (EmotionView) mContentView.findViewById(R.id.face_emotion_layout);
        // Taken from the view, so order is the default map's, ascending by angle.
        emotions = mEmotionLayout.getEmotions();
        mEmotionLayout.setListener(emotionListener);
        // Index 0 on first creation, which is the neutral face.
        mEmotionLayout.setEmotion(mSelectedEmotion = emotions[mEmotionIndex]);
        mCircularSlider.setBorderColor(Color.parseColor(emotions[mEmotionIndex].getColorString()));
        mCircularSlider.setOnSliderMovedListener(this);
        mCircularSlider.setOnTouchListener(this);
        // Needs mSelectedEmotion and emotions set just above.
        calculateSubEmotions();
        return mContentView;
    }

    public View getContentView() {
        return mContentView;
    }

    public void setContext(Context c) {
        mContext = c;
    }

    public ArrayList<String> getSelectedMoods() {
        return mEmotionLayout.getSelectedMoodNames();
    }

    /**
     * Needs onCreateView to have run; before that mEmotionLayout is null.
     */
    public void setEmotionListener(EmotionListener listener) {
        emotionListener = listener;
        mEmotionLayout.setListener(listener);
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mIsEmbeddedInSection) {
            Resources r = getResources();
            View contentView = getContentView();
            // These casts assume the layout's parent types are the ones named here; a different
            // layout would throw ClassCastException.
            TextView overlayTextView = (TextView) contentView.findViewById(R.id.overlay_text_view);
            overlayTextView.setVisibility(View.GONE);
            // the circular slider also needs adjusting
            CircularSlider slider = (CircularSlider) contentView.findViewById(R.id.circular);
            slider.setPadding((int) Utils.dpToPixels(r, 20f));
            slider.setThumbSize((int) Utils.dpToPixels(r, 12f));
            FrameLayout.LayoutParams sliderLP = (FrameLayout.LayoutParams) slider.getLayoutParams();
            sliderLP.setMargins(0, 0, 0, (int) Utils.dpToPixels(r, 100f));
            slider.setLayoutParams(sliderLP);

            // the image view needs margin adjusting
            ImageView faceImageView = (ImageView) contentView.findViewById(R.id.face_image_view);
            LinearLayout.LayoutParams imageViewLP = (LinearLayout.LayoutParams) faceImageView.getLayoutParams();
            imageViewLP.setMargins(0, 0, 0, (int) Utils.dpToPixels(r, 30f));
            imageViewLP.height = (int) Utils.dpToPixels(r, 175f);
            faceImageView.setLayoutParams(imageViewLP);


            FlexboxLayout tagLayout = (FlexboxLayout) contentView.findViewById(R.id.tag_flow_layout);
            RelativeLayout.LayoutParams tagLayoutLP2 = (RelativeLayout.LayoutParams) tagLayout.getLayoutParams();
            tagLayoutLP2.setMargins(0, 0, 0, 0);
            tagLayout.setLayoutParams(tagLayoutLP2);

            // adjust the top padding of the layout
            FrameLayout parent_layout = (FrameLayout) contentView.findViewById(R.id.frame_layout);
            FrameLayout rootLayout = (FrameLayout) parent_layout.getParent();
            rootLayout.setPadding(0, (int) Utils.dpToPixels(r, 5f), 0, (int) Utils.dpToPixels(r, 0f));

            // Alpha 00 makes the background fully transparent, so the section behind shows
            // through.
            rootLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        } else {
            setActionBar(R.string.title_emotional_awareness);
        }
        setBackgroundResource(R.color.emotional_awareness_background_outer_colour);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if( mIsEmbeddedInSection ){
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            // Kept so didAddEmotion can inflate the next action only when the first tag is chosen.
            mMenu = menu;
            mMenuInflator = inflater;
        }
    }

    @Override
    public boolean canAddEmotion() {
        return mEmotionLayout.canAddEmotion();
    }

    @Override
    public Emotion[] getEmotions() {
        return mEmotionLayout.getEmotions();
    }


    @Override
    public void didAddEmotion() {
        // Runs on the first selection, when size has gone from 0 to 1: inflates the next action if
        // the menu has no action items yet, then shows the first one.
        if (mEmotionLayout.getSelectedMoodNames().size() == 1) {
            if (mMenu != null) {
                if (((MenuBuilder) mMenu).getActionItems().size() < 1) {
                    mMenuInflator.inflate(R.menu.common_next_action, mMenu);
                }
                ((MenuBuilder) mMenu).getActionItems().get(0).setVisible(true);
            }
        }
        // Also forwards to the view's own handler, so its default behaviour still runs.
        mEmotionLayout.didAddEmotion();
    }

    @Override
    public void didDeleteEmotion() {
        // The view has already removed the name, so 0 means the last tag was just deselected.
        if (mEmotionLayout.getSelectedMoodNames().size() == 0) {
            if (mMenu != null) {
                ((MenuBuilder) mMenu).getActionItems().get(0).setVisible(false);
            }
        }
        mEmotionLayout.didDeleteEmotion();
    }

    @Override
    public boolean toggleTags() {
        return mEmotionLayout.toggleTags();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        v.onTouchEvent(event);

        return false;
    }

    public String getJSONRepresentation() {
        // Builds a key-value pair, not a full object, e.g. "emotion":"happy"; it gives an empty
        // value before any selection and for the neutral entry.
        return "\"emotion\":\"" + (mSelectedEmotion != null ? mSelectedEmotion.getKey() : "") + "\"";
    }

    /**
     * Reads the numbers in the current and next emotion's icon names (wrapping from last to first)
     * and builds an Emotion for each face numbered strictly between them, with angles spaced
     * evenly. Example: happy face9 at 90 and content face14 at 123.75 give gap 33.75 / 5 = 6.75,
     * so face10 to face13 sit at 96.75, 103.5, 110.25 and 117.
     */
    public void calculateSubEmotions() {
        try {
            int nextEmotionIndex = mEmotionIndex;
            if (nextEmotionIndex == emotions.length - 1)
                nextEmotionIndex = 0;
            else
                nextEmotionIndex++;
            int startImageResId = mSelectedEmotion.getIconResourceId();
            String startImageResourceName = mContext.getResources().getResourceName(startImageResId);
            int nextImageResId = emotions[nextEmotionIndex].getIconResourceId();
            String nextImageResourceName = mContext.getResources().getResourceName(nextImageResId);
            // Strips every non-digit from the full resource name, so the name must contain no
            // digits other than the face number.
            int start = Integer.parseInt(startImageResourceName.replaceAll("\\D+", ""));
            int end = Integer.parseInt(nextImageResourceName.replaceAll("\\D+", ""));
            float gap = (emotions[nextEmotionIndex].getAngle() - mSelectedEmotion.getAngle()) / (end - start);

            int counter = start;
            ArrayList<Emotion> emotionArrayList = new ArrayList<>();
            // Adds nothing when end is not above start, as from fearful face35 to neutral face1 or
            // between two entries sharing face14.
            while (++counter < end) {
                float angle = mSelectedEmotion.getAngle() + ((emotionArrayList.size() + 1) * gap);
                // Looks up R.drawable by field name; a missing face throws before the assignment
                // below, leaving the previous subEmotions in place.
                int imageResId = R.drawable.class.getField("face" + counter).getInt(null);
                // Copies key, colours and sub-moods, so within a segment only the face changes.
                emotionArrayList.add(new Emotion(imageResId, angle, mSelectedEmotion.getKey(), mSelectedEmotion.getColorString(), mSelectedEmotion.getColorTextString(), mSelectedEmotion.getSubMoods()));
            }
            subEmotions = emotionArrayList.toArray(new Emotion[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onSliderMoved(double angle) {
        float normalisedAngle = convertAngleToClock((float) angle);
        // Three cases: past the last emotion's angle and below 360 selects the last index; below
        // the current emotion's angle searches for the segment whose start is at or below the
        // angle and whose next start is above it; otherwise the index moves forward by at most
        // one. Example: at happy (90) and slider at 130, content at 123.75 is at or below 130, so
        // the index becomes 4.
        if (normalisedAngle * 360 < 360 && normalisedAngle * 360 > emotions[emotions.length - 1].getAngle()) {
            mEmotionIndex = emotions.length - 1;
        } else if (normalisedAngle * 360 < mSelectedEmotion.getAngle()) {
            for (int i = 0; i < emotions.length; i++) {
                if (i != emotions.length - 1) {
                    if (normalisedAngle * 360 >= emotions[i].getAngle() && normalisedAngle * 360 < emotions[i + 1].getAngle()) {
                        mEmotionIndex = i;
                        break;
                    }
                }
            }
        } else {
            mEmotionIndex = emotions[mEmotionIndex + 1].getAngle() <= normalisedAngle * 360 ? mEmotionIndex + 1 : mEmotionIndex;
        }
        Emotion updateEmotion = emotions[mEmotionIndex];
        // Keys are compared, so staying in the same segment only changes the face: the first
        // sub-face at or above the angle is shown. With happy, 100 degrees shows face11 at 103.5;
        // between 117 and 123.75 no sub-face matches and the face is left unchanged.
        if( updateEmotion.getKey().equals(mSelectedEmotion.getKey()) ){
            for( int j = 0 ; j < subEmotions.length; j++){
                if( normalisedAngle * 360 > mSelectedEmotion.getAngle() && normalisedAngle*360 <= subEmotions[j].getAngle() ){
                    mEmotionLayout.setImageResource(subEmotions[j].getIconResourceId());
                    break;
                }
            }
        } else{
            // New segment: rebuild tags, recolour the slider border, then recompute in-between
            // faces from the new selection.
            mEmotionLayout.setEmotion(updateEmotion);
            mCircularSlider.setBorderColor(Color.parseColor(updateEmotion.getColorString()));
            mSelectedEmotion = updateEmotion;
            calculateSubEmotions();
        }
    }

    /**
     * Returns a fraction of a turn that callers multiply by 360. Example: 0.5 gives 0.25, which is
     * 90 degrees (happy). Java's % keeps the dividend's sign, so a negative remainder is shifted
     * up by one turn; 0.8 gives 0.95.
     */
    private float convertAngleToClock(float angle) {
        return ((0.75f - angle) % 1 + 1) % 1;
    }

}
