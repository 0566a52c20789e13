package uk.co.norbenex.me_at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.co.norbenex.me_at.activities.MainActivity;
import uk.co.norbenex.me_at.utils.FileUtils;

/** A bundle without scripts/main.js shows the code's own toast and opens no survey. */
@RunWith(RobolectricTestRunner.class)
public class MissingMainTest {
    @Test
    public void missingMainScriptShowsNoContentToast() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // onCreate copies the bundle; the host starts from a posted task, after the file is gone.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).create();
        assertTrue(new File(FileUtils.scriptsDirectory, "main.js").delete());
        Launch.follow(main.start().resume().visible().get());
        assertEquals("No available content to show!", ShadowToast.getTextOfLatestToast());
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
