/*
 * Checks the server for a new content bundle, downloads and verifies it, and swaps it into the
 * project directory, keeping a backup for rollback. checkForUpdates stores the expected
 * Content-hash and reports the revision and URL. downloadUpdate then fetches the archive, checks
 * its MD5 against that stored hash, backs up the current bundle, unpacks the archive in its place
 * and reports the revision. revertUpdates copies the backup back. The stored Hash preference links
 * the steps, so checkForUpdates must run before downloadUpdate.
 */
package uk.co.norbenex.me_at.api;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.interfaces.BasicCallbackInterface;
import uk.co.norbenex.me_at.interfaces.ProgressCallback;
import uk.co.norbenex.me_at.utils.ArchiveUtils;
import uk.co.norbenex.me_at.utils.FileUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.SecurePreferences;

/**
 * Util class that handles the update functions.
 */
public class UpdateHelper {

    /**
     * Backup copy of the project directory, written by createBackUp and read by revertUpdates.
     */
    private static String backupBundleDir = FileUtils.resolve(FileUtils.dataDirectory, "backUpBundle");
    public static UpdateHelper instance;

    private UpdateHelper() {
        instance = this;
    }

    /**
     * The callback gets (revision, url) on a 200, with the body decoded as the archive URL;
     * otherwise it gets a single null.
     */
    public static void checkForUpdates(String project, BasicCallbackInterface callback) {
        ApiHelper.instance.updateWithCallback(project, new ApiHelper.BasicAPICallback() {
            @Override
            public void onCallSuccess(ApiHelper.HttpResponse response) {
                if (response.statusCode != 200) {
                    callback.onCallback(null);
                    return;
                }

                SecurePreferences prefs = App.instance.getPreferences();
                String url = new String(response.data, Charset.defaultCharset());
                String revision = response.headers.get("Revision").get(0);
                // Content-hash is stored only when the revision differs from the stored Revision,
                // which is not written here; checkHash later compares against it.
                if (!revision.equals(prefs.getString("Revision"))) {
                    prefs.putString("Hash", response.headers.get("Content-hash").get(0));

                }
                callback.onCallback(revision, url);
            }

            @Override
            public void onCallFailed() {
                callback.onCallback(null);
            }
        });
    }

    /**
     * Order matters. The hash is checked before anything is touched, the backup is taken before
     * unzipLatestBundle deletes the project directory, and the archive is deleted only after a
     * successful unpack.
     */
    public static void downloadUpdate(String url, final String revision, final BasicCallbackInterface callback, ProgressCallback progressCallback) {
        ArchiveUtils.downloadArchive(url, new BasicCallbackInterface() {
            @Override
            public void onCallback(String s) {
                if (!UpdateHelper.checkHash(new File(s))) {
                    Log.e("Error", "Downloaded file broken!");
                    callback.onCallback(null);
                    return;
                }
                createBackUp();
                if (unzipLatestBundle(new File(s))) {
                    new File(s).delete();
                    callback.onCallback(revision);
                    return;
                }
                Log.e("Error", "Something went wong");
                callback.onCallback(null);
            }

            @Override
            public void onCallback(String s, String s2) {}
        }, progressCallback);
    }

    /**
     * Hashes the contents with MD5 in 4 KB reads and compares the lowercase hex text exactly with
     * the stored Hash, so the server value must be lowercase too.
     */
    private static boolean checkHash(File file) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        String hash;
        String serverHash = App.instance.getPreferences().getString("Hash");
        try {
            byte[] buffer = new byte[1024 * 4];
            int len;
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream inputStream = new FileInputStream(file)) {
                while ((len = inputStream.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            }

            byte[] b = md.digest();
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte c : b) {
                // Masking gives 0..255, then the high and low nibbles index the table: byte -1
                // becomes 255 and appends ff, and byte 10 appends 0a.
                int v = c & 0xFF;
                sb.append(hexArray[v >>> 4]).append(hexArray[v & 0x0F]);
            }
            hash = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            hash = "";
        }
        return hash.equals(serverHash);


    }

    /**
     * Copies each top-level entry of the project directory into the backup directory by name. If
     * there is no project directory, it creates an empty one instead.
     */
    private static void createBackUp() {
        File bundleFolder = new File(FileUtils.projectDirectory);
        if (bundleFolder.exists() && bundleFolder.listFiles() != null) {
            File bundleCopy = new File(backupBundleDir);
            bundleCopy.mkdir();
            for (File file : bundleFolder.listFiles()) {
                File copy = new File(bundleCopy.getPath() + File.separator + file.getName());
                try {
                    MiscUtils.copyFile(file, copy);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            bundleFolder.mkdir();
        }
    }

    private static boolean unzipLatestBundle(File fileToUnzip) {
        // if unpack is successfull return true
        Log.d("Update", "Success");
        File bundleFolder = new File(FileUtils.projectDirectory);
        // Everything under the project directory is removed first, so only what the archive
        // unpacks remains afterwards.
        deleteFolderAndContent(bundleFolder);
        bundleFolder.mkdir();
        return ArchiveUtils.unpackFile(fileToUnzip, bundleFolder);
    }

    private static void deleteFolderAndContent(File folderToDelete) {
        // Children go before their folder because File.delete cannot remove a non-empty directory.
        for (File child : folderToDelete.listFiles()) {
            if (child.isDirectory()) {
                deleteFolderAndContent(child);
            } else {
                child.delete();
            }
        }
        folderToDelete.delete();
    }

    public static void revertUpdates() {
        File bundleCopy = new File(backupBundleDir);
        if (bundleCopy.exists()) {
            File bundleFolder = new File(FileUtils.projectDirectory);
            bundleFolder.mkdir();
            // Copies backup entries into the project directory by name without clearing it first,
            // so files absent from the backup stay.
            for (File file : bundleCopy.listFiles()) {
                File copy = new File(bundleFolder.getPath() + File.separator + file.getName());
                try {
                    MiscUtils.copyFile(file, copy);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("Updates", "No back up bundle!");
        }
    }


}
