/*
 * Drives the app's JS bridge through NotificationsTest.js and checks the intent each SurveyHost
 * call hands to the system, read from Robolectric's shadow of the application. Each script is
 * followed by taking the next started activity off the queue, so the checks rely on one intent per
 * call, in order. Chooser intents are unwrapped by chosen. Attached database URIs are opened
 * through the content resolver and read by readHead, which proves a real SQLite file is served.
 * The test ends on DBErrorActivity, whose button takes the same email path.
 */
package uk.co.norbenex.me_at.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.DBErrorActivity;
import uk.co.norbenex.me_at.utils.PSYTIdentifiers;

/**
 * What JS asks of other apps: open a URL (the dialer for tel:, a view otherwise), the OS settings, a share or email
 * chooser (with the database copy served by CustomContentProvider), a CSV in Downloads; debugInfo; DBErrorActivity's
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideAppsTest {
    /**
     * Runs the script, then takes the intent it started; getNextStartedActivity removes it from
     * the queue, so each intent is seen once.
     */
    static Intent started(String script) {
        NotificationsTest.js(script);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The intent inside a chooser, after checking it is one. */
    static Intent chosen(Intent chooser) {
        // Checking the outer action first makes a non-chooser fail here, before a missing inner
        // intent can fail below with a null pointer.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        return inner;
    }

    static String readHead(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Reads just the 15 bytes compared against the ASCII header "SQLite format 3"; a
            // shorter stream gives fewer bytes and so a mismatch.
            return new String(in.readNBytes(15), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void urlsSettingsSharingEmailCsvAndDebugInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launch.launch();
        // The scheme is matched without regard to case: "TEL:" and https are accepted and mailto
        // is refused, giving "true,true,false".
        assertEquals("true,true,false", NotificationsTest.js(
                "[SurveyHost.canOpenURL('TEL:0123'), SurveyHost.canOpenURL('https://a.example'), SurveyHost.canOpenURL('mailto:x@a.example')].join()"));
        // Only the scheme is lower-cased ("TEL:" becomes "tel:"); the rest, space included, stays
        // as given, and tel: chooses ACTION_DIAL.
        Intent dial = started("SurveyHost.openURL('TEL:0123 456')");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123 456", dial.getDataString());
        // "HTTPS" becomes "https", path and query are kept, and a scheme other than tel: gives
        // ACTION_VIEW.
        Intent view = started("SurveyHost.openURL('HTTPS://a.example/p?q=1')");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://a.example/p?q=1", view.getDataString());

        // 'notifications' opens the app's notification settings, with the package as an extra;
        // another key, such as 'elsewhere', falls back to the app details page with a package:
        // URI.
        Intent settings = started("SurveyHost.openOSSettings('notifications')");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        settings = started("SurveyHost.openOSSettings('elsewhere')");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The title goes on the chooser itself, while the type and text sit on the inner send
        // intent; the url, not the text 'words', becomes EXTRA_TEXT.
        Intent share = started("SurveyHost.shareBasic({title: 'Share it', url: 'https://a.example', text: 'words'})");
        assertEquals("Share it", share.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("text/plain", chosen(share).getType());
        assertEquals("https://a.example", chosen(share).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // With both body and formattedBody given, the formatted one becomes EXTRA_TEXT; attachDB
        // adds the database as an EXTRA_STREAM content URI.
        Intent email = chosen(started("SurveyHost.sendEmail({to: ['help@a.example'], subject: 'Hello', body: 'Plain',"
                + " formattedBody: 'Formatted', attachDB: true})"));
        assertArrayEquals(new String[] {"help@a.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Formatted", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        Uri db = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider authority from resources plus the file name app.db.
        assertEquals("content://" + app.getString(R.string.custom_content_provider_authority) + "/app.db", db.toString());
        assertEquals("SQLite format 3", readHead(db));

        // Java's "\\n" reaches JS as the escape \n, so the file holds two lines; ".csv" is added
        // to the name given.
        NotificationsTest.js("SurveyHost.presentCSVFileWithNameData('export', 'a,b\\n1,2')");
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "export.csv");
        assertEquals("a,b\n1,2", Files.readString(csv.toPath()));
        assertEquals("Your data has been exported in the Downloads folder.", ShadowToast.getTextOfLatestToast());

        // debugInfo shows only what follows the id's last dot; with no dot, lastIndexOf gives -1
        // and substring(0) keeps the whole id.
        String id = PSYTIdentifiers.appInstallationId();
        String info = NotificationsTest.js("SurveyHost.debugInfo()");
        // matches needs the whole string to fit, so the pattern fixes the line order and every
        // newline; info is passed as the message so a failure shows the actual text.
        assertTrue(info, info.matches("Device: .+\nOS version: .+\nApp revision: 1\\.3\\.0\\.0 Version code: 34\n"
                + "InstallationID: " + id.substring(id.lastIndexOf('.') + 1) + "\nBundle ID: uk\\.co\\.norbenex\\.compassion"));

        // The screen a broken database leads to: its button emails the database file.
        Activity dbError = Launch.open(new Intent(app, DBErrorActivity.class));
        dbError.findViewById(R.id.btnSendDatabase).performClick();
        // The button goes through the same chooser path as sendEmail, so chosen unwraps it.
        Intent report = chosen(shadowOf(app).getNextStartedActivity());
        assertEquals("Assistance needed: Local DB Error", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("SQLite format 3", readHead(report.getParcelableExtra(Intent.EXTRA_STREAM)));
    }
}
