/*
 * Shows a face image and a wrapping row of sub-mood tag buttons for the current Emotion, and
 * tracks which tag names the user has selected. setEmotion swaps the face and rebuilds the tags
 * while keeping buttons that are already selected; clicks go through onClick to addTag or
 * removeTag, which consult mListener for limits and report each change. The view is its own
 * default listener, allowing up to MAX_EMOTIONS tags and never clearing, until setListener hands
 * control to an owner. Face bitmaps are decoded in a Runnable posted to a Handler, which recycles
 * the previous bitmap.
 */
package uk.co.norbenex.emotionalawareness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import uk.co.norbenex.R;
import uk.co.norbenex.Utils;

public class EmotionView extends FrameLayout implements View.OnClickListener, EmotionListener {

    public static final int MAX_EMOTIONS = 3;
    public static final int MIN_EMOTIONS = 1;

    /**
     * Starts as this view, so tag limits apply even if no listener is ever set.
     */
    private EmotionListener mListener = this;
    /**
     * Selected tag texts in the order chosen; setEmotion keeps buttons whose text is here, and
     * clearTags finds buttons by these names.
     */
    private ArrayList<String> mSelectedMoodNames = new ArrayList<>();
    private Emotion mEmotion;
    private ImageView mFaceImageView;
    private Handler mHandler;

    /**
     * Last decoded face, held so the next ChangeFace can recycle it before decoding a replacement.
     */
    private Bitmap oldFace;

    public EmotionView(Context context) {
        super(context);
        initialise(context);
    }

    public EmotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context);
    }

    public EmotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise(context);
    }

    private void initialise(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.emotion_view, null));

        // Created on the constructing thread, so it posts to that thread's Looper.
        mHandler = new Handler();

        mFaceImageView = findViewById(R.id.face_image_view);
        int padding = (int) context.getResources().getDimension(R.dimen.emotional_awareness_emotion_view_padding);
        setPadding(padding, padding,padding,padding);
    }

    Emotion getEmotion() {
        return mEmotion;
    }

    public void setEmotion(Emotion emotion) {
        mEmotion = emotion;
        // Asynchronous: the face changes when the posted ChangeFace runs, after this method
        // returns.
        setImageResource(emotion.getIconResourceId());

        FlexboxLayout flowLayout = (FlexboxLayout) findViewById(R.id.tag_flow_layout);
        flowLayout.getChildCount();
        // Counts down because removeViewAt shifts later children left; going backwards keeps the
        // indices still to visit valid. Every unselected button goes, while selected ones stay
        // even if they belong to an earlier emotion.
        for(int i = flowLayout.getChildCount() - 1; i >=0 ; i --){
            Button child = (Button) flowLayout.getChildAt(i);
            if(!mSelectedMoodNames.contains(child.getText()))
                flowLayout.removeViewAt(i);
        }

        String[] mNames = emotion.getSubMoods();
        for (int i = 0; i < mNames.length; i++) {
            // Skips words that already have a selected button, so a word shared with the previous
            // emotion keeps a single button. Example: with calm selected under content, switching
            // to relaxed keeps calm and adds the other five words.
            if(!mSelectedMoodNames.contains(mNames[i])){
                Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.tag_button, null);
                // Tag equals the text, which is what clearTags passes to findViewWithTag.
                button.setTag(mNames[i]);
                // Clearing the transformation method removes any all-caps styling, so words show
                // as written.
                button.setTransformationMethod(null);
                button.setText(mNames[i]);
                button.setOnClickListener(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                button.setLayoutParams(params);
                flowLayout.addView(button, params);
            }
        }
    }

    public void setImageResource(int resId) {
        mHandler.post(new ChangeFace(resId));
    }

    public ImageView getFaceImageView() {
        return mFaceImageView;
    }

    @Override
    public void onClick(View view) {
        String buttonText = ((Button) view).getText().toString();

        // Four outcomes: a selected tag is deselected; an unselected one is added if the listener
        // allows; otherwise, if toggleTags is true, the whole selection is cleared and this tag
        // becomes the only one; else the tap is ignored.
        if (mSelectedMoodNames.contains(buttonText)) {
            removeTag(view);
        } else if (mListener.canAddEmotion()) {
            addTag(view);
        } else {
            if (mListener.toggleTags()) {
                clearTags();
                addTag(view);
            }
        }
    }

    private void addTag(View view) {
        Button button = (Button) view;
        String name = button.getText().toString();
        // Added before notifying, so a listener reading the list sees the new size; the fragment
        // relies on seeing 1 on the first add.
        mSelectedMoodNames.add(name);
        mListener.didAddEmotion();
        // Uses the emotion current at the moment of selection, so a tag kept across emotions keeps
        // the colour it was selected under.
        button.getBackground().setColorFilter(Color.parseColor(mEmotion.getColorString()), PorterDuff.Mode.MULTIPLY);
        button.setTextColor(Color.parseColor(mEmotion.getColorTextString()));
    }

    private void removeTag(View view) {
        Button button = (Button) view;
        String name = button.getText().toString();

        // Cycle through submood names to see if it was one added by the user
        String[] mNames = mEmotion.getSubMoods();
        boolean shouldDelete = true;
        for (int i = 0; i < mNames.length; i++) {
            if (mNames[i].equals(name)) {
                shouldDelete = false;
                break;
            }
        }
        // True only when the text is not among the current emotion's sub-moods, so a carried-over
        // tag disappears on deselect while the current emotion's buttons stay for reselection.
        if (shouldDelete) {
            ((FlexboxLayout) findViewById(R.id.tag_flow_layout)).removeView(view);
        }
        // Removed before notifying, so the fragment sees size 0 after the last tag is deselected.
        mSelectedMoodNames.remove(name);
        mListener.didDeleteEmotion();
        button.getBackground().clearColorFilter();
        button.setTextColor(Color.WHITE);
    }

    /**
     * findViewWithTag searches this view's hierarchy; any exception is printed and swallowed,
     * which can leave clearing half done.
     */
    synchronized private void clearTags() {
        try {
            // Iterate over a copy, as removeTag modifies the selected names
            for (String tag : new ArrayList<>(mSelectedMoodNames)) {
                removeTag((Button) findViewWithTag(tag));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(EmotionListener listener) {
        mListener = listener;
    }

    public ArrayList<String> getSelectedMoodNames() {
        return mSelectedMoodNames;
    }

    @Override
    public boolean canAddEmotion() {
        // With MAX_EMOTIONS at 3, sizes 0 to 2 allow another tag and 3 refuses it.
        if (mSelectedMoodNames.size() < MAX_EMOTIONS)
            return true;
        else
            return false;
    }

    @Override
    public void didAddEmotion() {
        // Do Nothing
    }

    @Override
    public boolean toggleTags() {
        // False means that, by default, a tap beyond the limit is ignored rather than replacing
        // the selection.
        return false;
    }

    @Override
    public void didDeleteEmotion() {
        // Do Nothing
    }

    @Override
    public Emotion[] getEmotions() {
        // Builds a new array on each call, in the map's insertion order, so index 0 is the neutral
        // entry.
        return DEFAULT_EMOTIONS_MAP.values().toArray(new Emotion[0]);
    }

    private class ChangeFace implements Runnable {

        private int mImageResourceId;

        ChangeFace(int resourceId) {
            mImageResourceId = resourceId;
        }

        @Override
        public void run() {
            if (oldFace != null) {
                oldFace.recycle();
                oldFace = null;
            }
            // Sampled to the image view's size as read when the Runnable runs, not when
            // setImageResource was called.
            oldFace = Utils.decodeSampledBitmapFromResource(getResources(),
                    mImageResourceId, mFaceImageView.getWidth(), mFaceImageView.getHeight());
            mFaceImageView.setImageBitmap(oldFace);
        }
    }
}
