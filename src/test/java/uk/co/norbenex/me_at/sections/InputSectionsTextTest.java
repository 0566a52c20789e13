package uk.co.norbenex.me_at.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.view.NotebookEditText;

/** TextFieldSection, TextFieldsSection, TextViewSection and ButtonSection on one screen: render, typing, taps, proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InputSectionsTextTest {
    @Test
    public void textInputsAndButtonRenderReportAndFollowTheirProxies() throws Exception {
        Activity top = Inputs.show("[{driver: 'TextFieldSection', placeholder: 'Your name', textColor: '#1b5e20',"
                + "  extraActionText: 'Skip', leftMargin: 16, rightMargin: 16, textDidChange: rec('field'),"
                + "  didBeginEditing: rec('begin'), extraActionPressed: rec('skip')},"
                + " {driver: 'TextFieldSection', getAnswer: function () { return 'Kim'; }, topMargin: 8},"
                + " {driver: 'TextFieldsSection', name: 'login', names: ['user', 'pass'], placeholders: ['User', 'Password'],"
                + "  secureEntry: [false, true], topMargin: 16, textDidChange: rec('fields')},"
                + " {driver: 'TextViewSection', drawNotebookLines: true, placeholder: 'Notes', height: 120, topMargin: 16,"
                + "  getAnswer: function () { return 'Dear diary'; }, textDidChange: rec('view')},"
                + " {driver: 'ButtonSection', text: 'Save', width: 200, height: 48, topMargin: 16, textColor: '#ffffff',"
                + "  backgroundColor: '#34a8f7', disabledBackgroundColor: '#cccccc', initiallyEnabled: false,"
                + "  didGetTapped: rec('save')},"
                + " {driver: 'TextViewSection', placeholder: 'Later', init: function () { this.drawNotebookLines = true; }}]");
        View root = top.getWindow().getDecorView();
        Launch.snap(top, "inputs-text");

        // TextField: placeholder and colour; focus and typing are reported; the extra action shows only while empty.
        EditText field = (EditText) Launch.findText(root, "");
        TextView skip = Launch.findText(root, "Skip");
        assertEquals("Your name", field.getHint().toString());
        assertEquals(Color.parseColor("#1b5e20"), field.getCurrentTextColor());
        assertEquals("Kim", ((EditText) Inputs.section(top, "TextFieldSection", 1)).getText().toString());
        field.requestFocus();
        field.setText("Ann");
        assertFalse(skip.isShown());
        field.setText("");
        assertTrue(skip.isShown());
        skip.performClick();
        Inputs.js("S[0].proxy.setText('Bo')");
        assertEquals("Bo", field.getText().toString());
        assertEquals("[[\"begin\"],[\"field\",\"Ann\"],[\"field\",\"\"],[\"skip\"],[\"field\",\"Bo\"]]", Inputs.calls());

        // TextFields: one row per name with its placeholder; the secure one hides its text; JS learns the row.
        EditText password = root.findViewWithTag("pass");
        assertEquals("Password", password.getHint().toString());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        password.setText("pw");
        assertEquals("[[\"fields\",\"pw\",1]]", Inputs.calls());

        // TextView: notebook lines, the answer shown; typing and setText are reported.
        NotebookEditText notes = (NotebookEditText) Inputs.section(top, "TextViewSection", 0);
        assertEquals("Dear diary", notes.getText().toString());
        notes.setText("Dear diary, today");
        Inputs.js("S[3].proxy.setText('')");
        assertEquals("Notes", notes.getHint().toString());
        assertEquals("[[\"view\",\"Dear diary, today\"],[\"view\",\"\"]]", Inputs.calls());
        // Notebook lines turned on by init, after the view was made plain: shown as a plain one.
        assertEquals("Later", ((EditText) Inputs.section(top, "TextViewSection", 1)).getHint().toString());

        // Button: disabled at first, it ignores taps; enabled from JS, a tap reports; updateText shows the new text.
        Button save = (Button) Launch.findText(root, "Save");
        Inputs.tap(save);
        assertEquals("[]", Inputs.calls());
        Inputs.js("S[4].proxy.setEnabledAnimated(true, false)");
        Inputs.tap(save);
        assertEquals("[[\"save\"]]", Inputs.calls());
        Inputs.js("S[4].text = 'Saved'; S[4].proxy.updateText()");
        assertEquals("Saved", save.getText().toString());
    }
}
