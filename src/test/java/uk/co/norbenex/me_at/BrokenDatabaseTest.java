package uk.co.norbenex.me_at;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.norbenex.me_at.activities.DBErrorActivity;
import uk.co.norbenex.me_at.database.DBHelper;

/** A database that can't be opened sends the user to DBErrorActivity instead of the surveys. */
@RunWith(RobolectricTestRunner.class)
public class BrokenDatabaseTest {
    @Test
    public void brokenDatabaseOpensDbErrorActivity() throws Exception {
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).isBroken = true;
        Activity top = Launch.launch();
        assertEquals(DBErrorActivity.class, top.getClass());
    }
}
