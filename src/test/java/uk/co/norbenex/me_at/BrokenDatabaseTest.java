package uk.co.norbenex.me_at;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.norbenex.me_at.activities.DBErrorActivity;
import uk.co.norbenex.me_at.database.DATABASE;
import uk.co.norbenex.me_at.database.DBHelper;

/** A database that can't be opened sends the user to DBErrorActivity instead of the surveys, and its file is kept. */
@RunWith(RobolectricTestRunner.class)
public class BrokenDatabaseTest {
    @Test
    public void brokenDatabaseOpensDbErrorActivity() throws Exception {
        // The app has run once (its Application made the database); the file is then overwritten, and the app
        // starts again as a new process would, with no helper and no open handle.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DATABASE.DATABASE_NAME);
        DBHelper.sWritableDatabase.close();
        DBHelper.sWritableDatabase = DBHelper.sReadableDatabase = null;
        Field helper = DBHelper.class.getDeclaredField("sDBHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        byte[] garbage = "These bytes are no database. ".repeat(100).getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), garbage);

        Activity top = Launch.launch();
        assertEquals(DBErrorActivity.class, top.getClass());
        assertArrayEquals(garbage, Files.readAllBytes(file.toPath()));
    }
}
