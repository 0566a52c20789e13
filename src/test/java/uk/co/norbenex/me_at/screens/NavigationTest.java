/*
 * Exercises survey and screen navigation from JS against real SurveyActivity instances built with
 * Robolectric: advancing, replacing, going back, the Back key, launching, replacing and dismissing
 * surveys, and a time picker. A SurveyHost launch only queues an intent; start takes it, builds
 * the activity from it and settles, so each launch needs one start before its checks. visible
 * settles before asking JS, so it reports the screen after pending work; seen lists the nav
 * survey's seen screens. The "rewind" entries that Js.LIB's screenWillRewind records show which
 * screens each step unwinds.
 */
package uk.co.norbenex.me_at.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.AppActivity;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;

/** survey.proxy, screen.proxy and SurveyHost navigation, Back, and their checked mistakes. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void surveysAndScreensNavigateFromJs() throws Exception {
        SurveyActivity home = (SurveyActivity) Launch.launch();
        // Exposes the home activity's JS survey object as the global "home" so scripts can call
        // its proxy.
        JSCoreBridge.getInstance().context.property("home", home.mJsSurvey);
        // main.js's home survey has id 0, which JS can't dismiss.
        Js.eval(Js.LIB + "home.proxy.dismiss()");
        assertFalse(home.isFinishing());
        assertEquals("home welcome", Js.eval("SurveyHost.visibleSurveyName() + ' ' + SurveyHost.visibleScreen().name"));

        // next chains n1 to n2, n2 to n3 and n3 to bogus; alt is reached through n3's nextScreen
        // when n3 is replaced.
        Js.eval("var nav = survey('nav', 'n1', {n1: 'n2', n2: 'n3', n3: 'bogus'}, {"
                + "n1: function () { return makeScreen({name: 'n1', sections: [text('One')]}); },"
                + "n2: function () { return makeScreen({name: 'n2', sections: [text('Two')]}); },"
                + "n3: function () { return makeScreen({name: 'n3', nextScreen: function () { return 'alt'; }}); },"
                + "alt: function () { return makeScreen({name: 'alt'}); },"
                + "bogus: function () { return makeScreen({name: 'bogus', driver: 'Bogus'}); }});"
                + "SurveyHost.launchSurvey(nav);");
        ActivityController<SurveyActivity> navigation = start();
        SurveyActivity survey = navigation.get();
        // "=== nav" checks that the proxy hands back the same JS object as the one launched.
        assertEquals("nav n1 true", Js.eval("SurveyHost.visibleSurveyName() + ' ' + SurveyHost.visibleScreen().name"
                + " + ' ' + (nav.proxy.presentingSurvey() === nav)"));

        Js.eval("nav.proxy.advance()");
        assertEquals("n2", visible());
        assertNotNull(Launch.findText(survey.getWindow().getDecorView(), "Two"));
        Js.eval("SurveyHost.visibleScreen().proxy.advance()");
        assertEquals("n3", visible());
        // seenScreens lists the stack oldest first.
        assertEquals("n1,n2,n3", seen());
        // replace swaps n3 for alt, named by n3's nextScreen; going back from alt rewinds it and
        // shows n3 again.
        Js.eval("SurveyHost.visibleScreen().proxy.replace()");
        assertEquals("alt", visible());
        Js.eval("SurveyHost.visibleScreen().proxy.goBackAnimated()");
        assertEquals("n3", visible());
        assertEquals("rewind alt", Js.calls());

        // An unknown screen driver: JS gets the error, the screen stays.
        assertEquals("java.lang.IllegalArgumentException: Unsupported screen type - Bogus",
                Js.eval("try { SurveyHost.visibleScreen().proxy.advance(); 'no error'; } catch (e) { e.message; }"));
        Launch.settle();
        assertEquals("n3", visible());

        // Back pops screen by screen; popping the first closes the survey.
        survey.onBackPressed();
        assertEquals("n2", visible());
        assertEquals("n1,n2", seen());
        // Two more presses pop n2 and then n1; the last empties the stack and finishes the
        // activity, with one rewind per screen, newest first.
        survey.onBackPressed();
        survey.onBackPressed();
        assertTrue(survey.isFinishing());
        assertEquals("rewind n3|rewind n2|rewind n1", Js.calls());
        // Back on the emptied stack of a survey not named home: it closes, the task stays.
        survey.onBackPressed();
        // A further rewind of n1 is recorded on the emptied stack.
        assertEquals("rewind n1", Js.calls());
        assertFalse(shadowOf(survey).isTaskMovedToBack());
        // Once the nav activity is destroyed, home is the visible survey again.
        navigation.destroy();
        assertEquals("home", Js.eval("SurveyHost.visibleSurveyName()"));

        // launchSurveyAnimated, then launchTimePicker on its screen.
        Js.eval("SurveyHost.launchSurveyAnimated(survey('anim', 'a1', {}, {"
                + "a1: function () { return makeScreen({name: 'a1'}); }}), false);");
        SurveyActivity animated = start().get();
        // anim gets id 2; the same id is looked up after replaceWithSurvey to show the survey is
        // no longer registered.
        assertEquals(2, animated.mSurveyId);
        assertEquals("anim a1", Js.eval("SurveyHost.visibleSurveyName() + ' ' + SurveyHost.visibleScreen().name"));
        // The picker opens at 07:05; its OK button passes "7:05" back, the hour without a leading
        // zero.
        Js.eval("SurveyHost.launchTimePicker('07:05', function (time) { calls.push(time); })");
        Launch.settle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, shadowOf(picker).getHourOfDay());
        assertEquals(5, shadowOf(picker).getMinute());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("7:05", Js.calls());

        // replaceWithSurvey: a new task with only the new survey; the caller finishes.
        Js.eval("var r = survey('r', 'r1', {}, {r1: function () { return makeScreen({name: 'r1'}); }}); SurveyHost.replaceWithSurvey(r);");
        // peek leaves the intent queued, so start can still take it below.
        Intent replacing = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // Masking to the two flags checked means other flags on the intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                replacing.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(animated.isFinishing());
        assertNull(JSSurveyHost.instance.getSurveyForId(2));
        SurveyActivity replaced = start().get();
        assertEquals("r r1", Js.eval("SurveyHost.visibleSurveyName() + ' ' + SurveyHost.visibleScreen().name"));
        // A survey with an id other than 0 can dismiss itself.
        Js.eval("r.proxy.dismiss()");
        assertTrue(replaced.isFinishing());
        // replaceWithSurvey is also called from Java with a plain AppActivity, given the survey
        // object from JS through toObject, and it finishes that activity as well.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        JSSurveyHost.instance.replaceWithSurvey(app, JSCoreBridge.getInstance().eval("survey('r2', 'r1', {}, {})").toObject());
        assertTrue(app.isFinishing());

        // The home survey: Back on its only screen moves the task back instead of closing it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertTrue(shadowOf(home).isTaskMovedToBack());

        // A survey whose first screen fails in JS (screenAfterScreen gives null) shows none; Back closes it.
        Js.eval("SurveyHost.launchSurvey(survey('none', null, {}, {}))");
        SurveyActivity none = start().get();
        assertNull(none.mTopScreen);
        none.onBackPressed();
        assertTrue(none.isFinishing());
    }

    /** Starts the survey activity the app asked for, as the host would. */
    private static ActivityController<SurveyActivity> start() {
        // Takes the intent off the queue, so a second start for a single launch finds none and
        // fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; visible attaches the window so views are laid out
        // and can be found.
        ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup().visible();
        Launch.settle();
        return controller;
    }

    private static String visible() {
        // Settling first lets pending navigation finish before JS is asked.
        Launch.settle();
        return Js.eval("SurveyHost.visibleScreen().name");
    }

    private static String seen() {
        // Names of the nav survey's seen screens, joined with commas.
        return Js.eval("nav.proxy.seenScreens().map(function (s) { return s.name; }).join()");
    }
}
