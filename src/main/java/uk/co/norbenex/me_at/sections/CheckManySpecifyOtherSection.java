/*
 * Adds a free-text box tied to one 'other' row of a check-many section. configure() lets the
 * parent build the rows and apply their initial checks, then reads the other-row index, builds a
 * hidden single-line EditText, restores any saved '_othertext' answer and inserts the box after
 * that row. Each text change is passed to the JavaScript's otherTextDidChange. setCheckedAt shows
 * or hides the box when the other row is toggled, and buffers check states made before the box
 * exists.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;

/**
 * Section which lets a user specify an 'other' answer, extends
 * {@link uk.co.norbenex.me_at.sections.CheckManySection}.
 *
 * An 'other' text box is shown below the 'other' row while that row is checked.
 */

public class CheckManySpecifyOtherSection extends CheckManySection {

    String placeHolder;
    EditText editTextRow;
    /**
     * Check states recorded while editTextRow is still null, because super.configure() calls
     * setCheckedAt before the box is built; keyed by row position.
     */
    SparseBooleanArray checkedBeforeBox;
    JSValue[] answers;
    /**
     * Stays -1 when the JavaScript defines no otherCellIndex, and is then replaced by the last
     * option's index.
     */
    int otherCellIndex = -1;

    public CheckManySpecifyOtherSection(Context context, JSObject sectionJSObject, Float sectionWidth) {
        super(context, sectionJSObject, sectionWidth);
    }

    @Override
    public void configure() {
        super.configure();

        // Get the report options
        try {
            // If either lookup throws, the exception is only printed, so answers or placeHolder
            // may stay null while configure carries on.
            answers = (JSValue[]) JSCoreBridge.getInstance().get(mJsSection, "reportOptions").toJSArray().toArray();
            placeHolder = JSCoreBridge.getInstance().get(mJsSection, "placeholder").toString();
        } catch (JSException e) {
            e.printStackTrace();
        }

        if(!JSCoreBridge.getInstance().get(mJsSection, "otherCellIndex").isUndefined()) {
            // The JavaScript number is truncated to an int, so 2.9 becomes row 2.
            otherCellIndex = JSCoreBridge.getInstance().get(mJsSection, "otherCellIndex").toNumber().intValue();
        }

        // Create a text box to add to the list below the 'other' row
        editTextRow = new EditText(App.instance.getApplicationContext());

        editTextRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)getContext().getResources().getDimension(R.dimen.default_row_section_height)));
        editTextRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(16f));
        editTextRow.setPadding((int)MiscUtils.dpToPixels(20), 0, (int)MiscUtils.dpToPixels(20), 0);

        editTextRow.setSingleLine(true);
        editTextRow.setTextColor(Color.rgb(0, 0, 0));
        editTextRow.setBackgroundColor(Color.rgb(255,255,255));
        editTextRow.setHintTextColor(Color.rgb(207, 207, 207));

        editTextRow.setHint((placeHolder));

        editTextRow.setVisibility(View.GONE);

        editTextRow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Fires on every edit, including the setText restore below, so the JavaScript sees
            // each intermediate value.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // change it in the JS
                JSCoreBridge.getInstance().invoke(mJsSection, "otherTextDidChange", s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // check if there's already an answer for 'other'
        JSObject keyObj = JSCoreBridge.getInstance().object();
        JSCoreBridge.getInstance().assign(keyObj, "key", "_othertext");
        // A defined answer means 'other' text was saved earlier, so the box is filled and shown
        // even if the row is unchecked.
        JSValue r = JSCoreBridge.getInstance().invoke(mJsSection, "getAnswer", keyObj);

        if(!r.isUndefined()) {
            editTextRow.setText(r.toString());
            editTextRow.setVisibility(View.VISIBLE);
        }
        if (otherCellIndex < 0) {
            // With four options and no configured index, this picks row 3.
            otherCellIndex = optionsArray.size() - 1;
        }
        // Replays the buffered state: if the other row was checked during super.configure(), the
        // box starts visible.
        if (checkedBeforeBox != null && checkedBeforeBox.get(otherCellIndex)) {
            editTextRow.setVisibility(View.VISIBLE);
        }
        // Inserted at child position one past the other row's index, so index 3 puts the box at
        // position 4.
        this.getSectionView().addView(editTextRow, otherCellIndex + 1);
    }


    @Override
    protected void setCheckedAt(boolean checked, int position) {
        super.setCheckedAt(checked, position);

        // Only true during super.configure(); later calls go straight to the visibility check
        // below.
        if (editTextRow == null) {
            if (checkedBeforeBox == null) {
                checkedBeforeBox = new SparseBooleanArray();
            }
            // A later call for the same position overwrites the earlier state, so only the final
            // one is replayed.
            checkedBeforeBox.put(position, checked);
        }

        // Rows other than the 'other' row never change the box.
        if((editTextRow != null) && (position == otherCellIndex)){

            if(checked){
                editTextRow.setVisibility(View.VISIBLE);

            }
            else{

                if(editTextRow != null){
                    editTextRow.setVisibility(View.GONE);

                }
            }
        }
    }
}
