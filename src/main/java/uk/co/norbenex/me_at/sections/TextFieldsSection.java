/*
 * Builds a vertical form of single-line text inputs from parallel JS arrays: names gives one row
 * each, placeholders the hints, and secureEntry which rows mask their input. A grey 1dp line sits
 * on top, and each row sits in a grey wrapper with 1dp bottom padding so a grey line shows under
 * it. configure calls the base configure first, then reads the arrays and the section name and
 * appends the rows to the white section view. Every keystroke calls the JS textDidChange function
 * with that row's text and its index.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class TextFieldsSection extends Section {

    /**
     * Cached bridge instance used for every JS read and call in this class, including from the row
     * watchers.
     */
    private final JSCoreBridge js = JSCoreBridge.getInstance();

    /**
     * Field names from the last configure; row i is tagged with namesArray.get(i).
     */
    public ArrayList<String> namesArray;

    public TextFieldsSection(Context context, JSObject jsSection, Float sectionWidth) {
        super(context, jsSection, sectionWidth);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float sectionWidth) {
        TextFieldsSectionView view = new TextFieldsSectionView(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    @Override
    public TextFieldsSectionView getSectionView() {
        return (TextFieldsSectionView) super.getSectionView();
    }

    @Override
    public void configure() {
        // The base configure runs before any rows are built, and each call appends a separator and
        // a fresh set of rows to the view.
        super.configure();
        getSectionView().setBackgroundColor(Color.WHITE);

        // Set the constant properties
        JSValue arrayNames;
        arrayNames = js.get(mJsSection, "names");

        namesArray = js.toStringArray(arrayNames);
        JSValue arrayPlaceholders = js.get(mJsSection, "placeholders");
        ArrayList<String> placeholdersArray = js.toStringArray(arrayPlaceholders);

        JSValue jsName;
        jsName = js.get(mJsSection, "name");

        // sectionName takes the JS string form of the name property.
        sectionName = jsName.toString();

        JSValue arraySecureEntry = js.get(mJsSection, "secureEntry");
        JSBaseArray secureEntryArray = arraySecureEntry.toJSArray();

        // Generate views
        View separator = new View(getContext());
        // The top separator is 1dp tall and spans the width, matching the line each row's wrapper
        // shows below it.
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) MiscUtils.dpToPixels(1)));
        separator.setBackgroundColor(Color.rgb(207, 207, 207));
        getSectionView().addView(separator);

        // i counts rows alongside the names loop and indexes the placeholder, secureEntry and name
        // arrays.
        int i = 0;
        for (Object name : namesArray) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The wrapper's grey background shows only through its 1dp bottom padding, drawing the
            // line under the white input.
            linearLayout.setPadding(0, 0, 0, (int) MiscUtils.dpToPixels(1));
            linearLayout.setBackgroundColor(Color.rgb(207, 207, 207));

            linearLayout.setLayoutParams(params);

            EditText editTextRow = new EditText(App.instance.getApplicationContext());

            // Row height comes from the shared default row dimension resource.
            editTextRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.default_row_section_height)));

            editTextRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(16f));

            editTextRow.setPadding((int) MiscUtils.dpToPixels(20), 0, (int) MiscUtils.dpToPixels(20), 0);

            editTextRow.setTextColor(Color.BLACK);

            if (placeholdersArray != null) {
                // The row index picks the placeholder, so duplicate names each keep their own. The
                // placeholders array must be at least as long as the position
                // being read.
                editTextRow.setHint(placeholdersArray.get(i).toString());

                editTextRow.setHintTextColor(Color.rgb(207, 207, 207));
            }

            editTextRow.setSingleLine(true);

            if (secureEntryArray != null) {
                try {
                    // A failed read of secureEntry[i] is printed and leaves that row as plain
                    // text.
                    JSValue secureEntryState = (JSValue) secureEntryArray.get(i);
                    if (secureEntryState.toBoolean()) {
                        editTextRow.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editTextRow.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                } catch (JSException e) {
                    e.printStackTrace();
                }
            }

            // The name tag and the index tag are separate slots; the watcher reads the index from
            // the tag because i changes each pass and so can't be captured by the anonymous class.
            editTextRow.setTag(namesArray.get(i));
            editTextRow.setTag(R.id.TAG_TEXT_FIELD_INDEX, i);
            editTextRow.setBackgroundColor(Color.rgb(255, 255, 255));

            editTextRow.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Sends the whole current text plus the row index, so typing in the third row
                    // passes index 2.
                    js.invoke(mJsSection, "textDidChange", s.toString(), editTextRow.getTag(R.id.TAG_TEXT_FIELD_INDEX));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            linearLayout.addView(editTextRow);

            getSectionView().addView(linearLayout);

            i++;
        }
    }

    /**
     * Delegates its alpha, debug id and tap-handler checks to the owning section.
     */
    private class TextFieldsSectionView extends LinearLayoutBase {
        public TextFieldsSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return TextFieldsSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return TextFieldsSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return TextFieldsSection.this.mTapHandlerAttached;
        }
    }
}
