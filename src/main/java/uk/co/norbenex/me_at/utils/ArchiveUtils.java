/*
 * Extracts tar and gzip-compressed tar archives into a directory, and starts downloads of archives
 * into the app's data directory. unpackFile is synchronous and reports success as a boolean.
 * downloadArchive passes its callbacks to ApiHelper.DownloadTask and returns at once.
 */
package uk.co.norbenex.me_at.utils;

import java.io.File;
import java.io.IOException;

import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;

import uk.co.norbenex.me_at.api.ApiHelper;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.interfaces.BasicCallbackInterface;
import uk.co.norbenex.me_at.interfaces.ProgressCallback;
import uk.co.norbenex.me_at.managers.LogManager;

public class ArchiveUtils {
    /**
     * Returns true only when the name passes the extension check and extraction raises no
     * IOException.
     */
    public static boolean unpackFile(File target, File where) {
        Archiver archiver;

        // Only names ending in the default gzip or tar extension go on; any other file is logged
        // and left untouched.
        if (!target.getName().endsWith(CompressionType.GZIP.getDefaultFileExtension()) &&
            !target.getName().endsWith(ArchiveFormat.TAR.getDefaultFileExtension())) {
            LogManager.log("UnpackFile is skipped because format isn't supported or the resource isn't a compressed folder");
            return false;
        }

        // Chooses the decoder from the name's ending: "bundle.tar.gz" ends in "gz" and is read as
        // gzip-wrapped tar, while "bundle.tar" is read as plain tar.
        if (target.getName().endsWith("gz")) {
            archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP);
        } else {
            archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR);
        }
        try {
            archiver.extract(target, where);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void downloadArchive(String url, BasicCallbackInterface callback, ProgressCallback progressCallback) {
        ApiHelper.DownloadTask downloadTask = new ApiHelper.DownloadTask(callback, progressCallback);
        // The file is saved under the last path segment of the URL, so a URL ending in
        // "/files/bundle.tar.gz" is saved as dataDir/bundle.tar.gz. If the URL has no '/',
        // lastIndexOf gives -1 and the whole string becomes the name.
        downloadTask.downloadTarget = App.instance.getApplicationInfo().dataDir + File.separator + url.substring(url.lastIndexOf('/') + 1);
        LogManager.log("downloadTask.downloadTarget = " + downloadTask.downloadTarget);
        downloadTask.execute(url);
    }
}
