package uk.co.norbenex.me_at.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.MainActivity;
import uk.co.norbenex.me_at.activities.SurveyActivity;

/** A link with the app's scheme starts MainActivity, which sends AppOpenedFromDeepLink {path, query} to JS. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void viewIntentWithAppSchemeReachesJs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("uk.co.norbenex.me_at://open/insights/week?id=7&id=8"));
        ComponentName target = link.resolveActivity(app.getPackageManager());
        assertEquals(MainActivity.class.getName(), target.getClassName());

        assertEquals(SurveyActivity.class, Launch.follow(Launch.open(link.setComponent(target))).getClass());
        // The bundle's own handler (scripts/main.js) logs each event it receives; a repeated key keeps its first value.
        assertTrue(ShadowLog.getLogsForTag("Javascript Log").stream().anyMatch(log -> log.msg.equals(
                "Native event: AppOpenedFromDeepLink {\"path\":\"/insights/week\",\"query\":{\"id\":\"7\"}} ")));
    }
}
