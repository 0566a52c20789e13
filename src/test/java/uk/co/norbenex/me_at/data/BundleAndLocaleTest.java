/*
 * Runs the JS host's bundle-property, localisation and time-zone calls under a French device
 * locale and an India default time zone. It then checks MotionManager on a device with no
 * pedometer. Bundle properties are written, overwritten, removed one at a time and cleared. read()
 * returns the four keys as JSON, so each step's state shows in one string. Localisation reads the
 * bundled en-GB strings and a file written into FileUtils.localeDirectory during the run.
 */
package uk.co.norbenex.me_at.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norbenex.me_at.data.LocalServer.idle;
import static uk.co.norbenex.me_at.data.LocalServer.js;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.utils.FileUtils;

/** Bundle properties in SecurePreferences, the bundle's locales, languages and time zone, and MotionManager as written. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class BundleAndLocaleTest {
    @Test
    public void bundlePropertiesLocalesAndTimeZoneReachJs() throws Exception {
        // This is set before launch; Asia/Kolkata is GMT+5:30, and 5.5 × 3600 = 19800 s.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Launch.launch();
        js("var H = SurveyHost; H.setBundleProperty('flag', true); H.setBundleProperty('count', 3); H.setBundleProperty('name', 'Ann');"
                + "H.setBundleProperty('profile', {age: 30, tags: ['a']});"
                + "H.setBundleProperty('name', undefined);" // not a storable value: 'Ann' stays
                + "function read() { return JSON.stringify(['flag', 'count', 'name', 'profile'].map(function (key) { return H.getBundleProperty(key); })); }");
        // Booleans, numbers, strings and nested objects come back with their types intact.
        assertEquals("[true,3,\"Ann\",{\"age\":30,\"tags\":[\"a\"]}]", js("read()"));
        assertEquals("boolean number", js("typeof H.getBundleProperty('flag') + ' ' + typeof H.getBundleProperty('count')"));
        js("H.removeBundleProperty('count')");
        // A removed key reads as null while the others stay.
        assertEquals("[true,null,\"Ann\",{\"age\":30,\"tags\":[\"a\"]}]", js("read()"));
        js("H.removeAllBundleProperties()");
        assertEquals("[null,null,null,null]", js("read()"));

        assertEquals("[\"en-GB\"]", js("JSON.stringify(H.availableLocalisations())"));
        assertEquals("Welcome to the app.", js("H.stringsForLocale('en-GB').welcomeText"));
        // An unknown locale gives an empty object rather than null.
        assertEquals("{}", js("JSON.stringify(H.stringsForLocale('xx-XX'))"));
        // A null or an array among the strings does not hide the keys after it.
        Files.writeString(Paths.get(FileUtils.localeDirectory, "xx-YY.json"), "{\"none\": null, \"list\": [1], \"next\": \"Suivant\"}");
        // Reading the file written after launch shows that strings are loaded from the directory
        // when asked for, not only at launch.
        assertEquals("Suivant", js("H.stringsForLocale('xx-YY').next"));
        // fr-FR follows the fr-rFR qualifier in @Config.
        assertEquals("[\"fr-FR\"]", js("JSON.stringify(H.preferredLanguages())"));
        assertEquals("{\"name\":\"Asia/Kolkata\",\"abbreviation\":\"IST\",\"secondsFromGMT\":19800}", js("JSON.stringify(H.getTimeZone())"));

        // MotionManager as written: no pedometer, so a request gets no answer and starts no service.
        js("var M = singletonProxies.MotionManager, steps = [];"
                + "M.pedometerDataForPeriodWithStartDateEndDateCallback(new Date(0), new Date(), function (e, d) { steps.push(d); });");
        // A second of idle time gives any callback a chance to arrive before steps is checked.
        idle(1000);
        assertEquals("false false 0", js("[M.isPedometerDataAvailable(), M.isMotionActivityDataAvailable(), steps.length].join(' ')"));
        assertNull(shadowOf(App.instance).getNextStartedService());
    }
}
