package uk.co.norbenex.me_at.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.FileUtils;

/**
 * The JS bridge of the running app (JSCoreBridge, JSGlobals, JSConsole): JS calling exported Java methods with each
 * kind of argument, Java calling JS and reading its values, require, timers, alert, console.log and JS errors.
 */
@RunWith(RobolectricTestRunner.class)
public class JSCoreBridgeTest {
    @Test
    public void bridgeCarriesCallsBothWays() throws Exception {
        Launch.launch();
        JSCoreBridge js = JSCoreBridge.getInstance();

        // JS -> Java: String; String, Double and Boolean; JSValue; JS array as JSBaseArray; an object made in Java.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Js.eval("SurveyHost.sha256('abc')"));
        assertEquals("{} []", Js.eval("var store = singletonProxies.SyncStore;"
                + "store.latestRecordsOfTypeWithLimitByUUID('none', 5, true) + ' ' + store.latestRecordsOfTypeWithLimitByUUID('none', 5, false)"));
        assertEquals("true false", Js.eval("SurveyHost.isFeatureSupported('CompactDatePickers') + ' ' + SurveyHost.isFeatureSupported('Other')"));
        Js.eval("SurveyHost.setNotificationCategories([{identifier: 'daily', actions: []}])");
        assertEquals("{\"identifier\":\"daily\",\"actions\":[]}", App.instance.preferences.getNotificationCategory("daily").toJSON());
        int missingImageWidth = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.image_not_available).getWidth();
        assertEquals(String.valueOf(missingImageWidth), Js.eval("var tm = singletonProxies.testManager; tm.printImageWidth(tm.loadImage('no/such.png'))"));

        // JSObject and a function: alert(message, {title}) and the timers.
        Js.eval("alert('Saved.', {title: 'Notes'})");
        Launch.settle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notes: Saved.", shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        Js.eval("var fired = []; var first = setTimeout(function () { fired.push('first'); }, 100);"
                + "var second = setTimeout(function () { fired.push('second'); }, 200); clearTimeout(second);");
        assertEquals("[]", Js.eval("JSON.stringify(fired)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("[\"first\"]", Js.eval("JSON.stringify(fired)"));

        // Java -> JS: a function and a method of an object, reading back numbers, strings, booleans, objects, arrays.
        js.eval("function twice(x) { return x * 2; }"
                + "var shop = { describe: function (count, name) { return {count: count + 1, label: name + '!', many: count > 1,"
                + " owner: {name: 'Ann'}, tags: ['a', 'b']}; } };");
        assertEquals(6.0, js.call(js.getGlobal("twice").toFunction(), 3).toNumber(), 0);
        JSObject described = js.invoke(js.getGlobal("shop").toObject(), "describe", 2, "pens").toObject();
        assertEquals(3.0, js.getDoubleOrNull(described, "count"), 0);
        assertEquals("pens!", js.getStringOrNull(described, "label"));
        assertEquals(true, js.getBooleanOrNull(described, "many"));
        assertEquals("Ann", js.getStringOrNull(js.get(described, "owner").toObject(), "name"));
        assertEquals(Arrays.asList("a", "b"), js.toStringArray(js.get(described, "tags")));

        // require: a module file from scripts/, cached by its path; an unknown one gives undefined;
        // a module that assigns module.exports gives it on its first require.
        try (FileWriter module = new FileWriter(new File(FileUtils.scriptsDirectory, "counter.js"))) {
            module.write("loads = (typeof loads == 'number' ? loads : 0) + 1;\nexports.name = 'counter';\n");
        }
        try (FileWriter module = new FileWriter(new File(FileUtils.scriptsDirectory, "helper.js"))) {
            module.write("module.exports = { twice: function (x) { return 2 * x; } };\n");
        }
        assertEquals("6", Js.eval("require('./helper').twice(3)"));
        assertEquals("counter true 1 undefined", Js.eval("var counter = require('./counter');"
                + "counter.name + ' ' + (require('./counter.js') === counter) + ' ' + loads + ' ' + require('./none')"));

        // console.log writes its arguments to the log.
        Js.eval("console.log('count', 3, true)");
        assertEquals("count 3 true ", ShadowLog.getLogsForTag("Javascript Log").get(0).msg);

        // A JS error is logged with its JS stack; the caller gets null and the context goes on working.
        assertNull(js.eval("function failing() { throw new Error('bad input'); }\nfailing();"));
        boolean stackLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            stackLogged |= item.throwable != null && item.throwable.getMessage().contains("The JS error stack is") && item.throwable.getMessage().contains("failing");
        }
        assertTrue(stackLogged);
        assertEquals("4", Js.eval("twice(2)"));
    }
}
