/*
 * Horizontal RadioGroup styled as a segmented control. setOptions adds one borderless, equally
 * weighted RadioButton per string. The colour, border and height setters only store values, which
 * are read when buttons are built or restyled, so call them before setOptions and before any
 * selection. Checking a button maps its id to a child index, restyles every child through
 * updateItems and passes the index to the item click listener. selectItemAtIndex only restyles: it
 * neither checks a button nor notifies.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import uk.co.norbenex.me_at.async.ValueCallback;
import uk.co.norbenex.me_at.utils.Dp;

public class SegmentView extends RadioGroup {

    private ValueCallback<Integer> mItemClickListener;

    private int mSegmentItemHeight = 0;
    private int mSelectedItemColor;
    private int mUnSelectedItemColor;
    private int mSelectedItemTextColor;
    private int mUnSelectedItemTextColor;
    private Integer mBorderColor;
    private Float mBorderRadius;

    private final int mOptionFontSize = Dp.toPxAsInt(12f);
    private final int mSpacingBetweenOptions = Dp.toPxAsInt(0.0);

    public SegmentView(Context context) {

        super(context);

        setOrientation(HORIZONTAL);

        setOnCheckedChangeListener((group, checkedId) -> {

            // -1 means the group was cleared, so nothing is restyled or reported.
            if (checkedId == -1){
                return;
            }

            Integer checkedIndex = null;
            // Finds the child position of the checked view id; the cast requires every child to be
            // a RadioButton.
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                RadioButton radioButton = (RadioButton) group.getChildAt(i);

                if (radioButton.getId() == checkedId) {
                    checkedIndex = i;
                    break;
                }
            }

            // An id that is not found leaves checkedIndex null, which paints all segments
            // unselected and skips the listener.
            updateItems(checkedIndex);
            if (mItemClickListener != null) {
                if (checkedIndex != null) {
                    mItemClickListener.onValue(checkedIndex);
                }
            }
        });
    }

    public void setItemClickListener(ValueCallback<Integer> itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Gives each child a new background shape; a null or out-of-range index paints every segment
     * in the unselected colours.
     */
    private void updateItems(Integer selectedIndex) {

        int radioButtonCount = getChildCount();

        for (int i = 0; i < radioButtonCount; i++) {
            RadioButton child = (RadioButton) getChildAt(i);

            Boolean firstItem = false;
            Boolean lastItem = false;
            if (i == 0) {

                firstItem = true;
            }

            // A lone child is both first and last, but getBackgroundRadiusArray tests first before
            // last, so only its left corners are rounded.
            if (i == radioButtonCount - 1) {

                lastItem = true;
            }

            float[] bkgRadArray = getBackgroundRadiusArray(firstItem, lastItem);

            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadii(bkgRadArray);

            if (mBorderColor != null) {
                // Keeps the stroke at least 1 px even if the 0.75 dp conversion comes out as 0.
                int b = Math.max(Dp.toPxAsInt(0.75f), 1);
                shape.setStroke(b, mBorderColor);
            }

            if (selectedIndex != null && selectedIndex == i) {
                child.setTextColor(mSelectedItemTextColor);
                shape.setColor(mSelectedItemColor);
            } else {
                child.setTextColor(mUnSelectedItemTextColor);
                shape.setColor(mUnSelectedItemColor);
            }

            child.setBackground(shape);
        }
    }

    /**
     * Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left. With radius 8
     * the first item gets {8,8,0,0,0,0,8,8}, rounding its left side, and the last gets
     * {0,0,8,8,8,8,0,0}. With no border radius every corner stays square.
     */
    private float[] getBackgroundRadiusArray(Boolean firstItem,
                                             Boolean lastItem) {
        float[] bkgRadArray = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

        if (mBorderRadius != null) {
            if (firstItem) {
                bkgRadArray = new float[]{mBorderRadius,
                        mBorderRadius, 0f, 0f, 0f, 0f, mBorderRadius,
                        mBorderRadius};
            } else if (lastItem) {
                bkgRadArray = new float[]{0f, 0f, mBorderRadius,
                        mBorderRadius, mBorderRadius, mBorderRadius, 0f, 0f};
            } else {
                bkgRadArray = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
            }
        }
        return bkgRadArray;
    }

    public void selectItemAtIndex(Integer index) {
        updateItems(index);
    }

    /**
     * Appends to any existing buttons; each button's height is mSegmentItemHeight as set
     * beforehand, which defaults to 0.
     */
    public void setOptions(ArrayList<String> options) {

        for (String option : options) {

            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(option);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOptionFontSize);
            radioButton.setSingleLine(true);
            radioButton.setTextColor(mSelectedItemColor);
            radioButton.setGravity(Gravity.CENTER);
            // MATCH_PARENT width with weight 1 splits the row width equally among the options.
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, mSegmentItemHeight, 1);
            layoutParams.gravity = Gravity.FILL_HORIZONTAL;

            radioButton.setPadding(mSpacingBetweenOptions/2 ,0, mSpacingBetweenOptions/2 ,0);

            radioButton.setLayoutParams(layoutParams);
            // A transparent button drawable hides the radio circle, leaving only the text over the
            // background shape.
            radioButton.setButtonDrawable(android.R.color.transparent);

            addView(radioButton);
        }
    }

    public void setSegmentItemHeight(int segmentItemHeight) {
        this.mSegmentItemHeight = segmentItemHeight;
    }

    public void setSelectedItemColor(int selectedItemColor) {
        this.mSelectedItemColor = selectedItemColor;
    }

    public void setSelectedItemTextColor(int selectedItemTextColor) {
        this.mSelectedItemTextColor = selectedItemTextColor;
    }

    public void setUnSelectedItemColor(int unSelectedItemColor) {
        this.mUnSelectedItemColor = unSelectedItemColor;
    }

    public void setUnSelectedItemTextColor(int unSelectedItemTextColor) {
        this.mUnSelectedItemTextColor = unSelectedItemTextColor;
    }

    public void setBorderColor(Integer borderColor) {
        this.mBorderColor = borderColor;
    }

    public void setBorderRadius(Float borderRadius) {
        this.mBorderRadius = borderRadius;
    }
}
