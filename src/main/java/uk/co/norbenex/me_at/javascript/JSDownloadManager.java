/*
 * Gives JavaScript a download cache on top of the app's DownloadManager: the singleton does the
 * work, and its inner Proxy is the object scripts call. Each URL maps to files in
 * FileUtils.downloadsDirectory, all named from the SHA-256 of the URL: the archive (hash, dot,
 * extension), a ".downloadedFlag" marker beside it, and an unpack directory named by the bare
 * hash. initialize must run before any download: it installs the listener that receives progress,
 * completion and error events, creates the directory and turns tracking on. A finished download is
 * copied into the cache on the disk thread, flagged, removed from the manager, unpacked, and
 * reported as "downloadFinished"; failures are reported as "downloadError".
 */
package uk.co.norbenex.me_at.javascript;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import kotlin.Pair;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSError;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.app.AppExecutors;
import uk.co.norbenex.me_at.async.Result;
import uk.co.norbenex.me_at.async.ResultCallback;
import uk.co.norbenex.me_at.async.ValueCallback;
import uk.co.norbenex.me_at.managers.DownloadManager;
import uk.co.norbenex.me_at.managers.DownloadManagerListener;
import uk.co.norbenex.me_at.managers.DownloadStatus;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.ArchiveUtils;
import uk.co.norbenex.me_at.utils.CryptoUtils;
import uk.co.norbenex.me_at.utils.FileUtils;

public class JSDownloadManager implements JSDownloadManagerJsExport {

    /**
     * Object handed to the JavaScript context. Each method delegates to the outer singleton and
     * logs the argument, plus the result for methods that return one, so both paths give the same
     * answers.
     */
    public class Proxy extends JSObject implements JSDownloadManagerJsExport {

        public Proxy(JSContext ctx) {
            super(ctx);
        }

        @Override
        public Boolean urlIsDownloaded(String url) {
            Boolean result = JSDownloadManager.this.urlIsDownloaded(url);
            LogManager.log(TAG + "urlIsDownloaded is called for url = " + url +  ", result = " + result);
            return result;
        }

        @Override
        public String downloadStatusForURL(String url) {
            String result = JSDownloadManager.this.downloadStatusForURL(url);
            LogManager.log(TAG + "downloadStatusForURL is called for url = " + url +  ", result = " + result);
            return result;
        }

        @Override
        public String localURLForDownloadedFile(String url) {
            String result = JSDownloadManager.this.localURLForDownloadedFile(url);
            LogManager.log(TAG + "localURLForDownloadedFile is called for url = " + url +  ", result = " + result);
            return result;
        }

        @Override
        public void downloadFile(String url) {
            LogManager.log(TAG + "downloadFile is called for url = " + url);
            JSDownloadManager.this.downloadFile(url);
        }

        @Override
        public void downloadFileWithPriority(String url, Double priority) {
            LogManager.log(TAG + "downloadFileWithPriority is called for url = " + url);
            JSDownloadManager.this.downloadFileWithPriority(url, priority);
        }

        @Override
        public void deleteFile(String url) {
            LogManager.log(TAG + "deleteFile is called for url = " + url);
            JSDownloadManager.this.deleteFile(url);
        }

        @Override
        public void unpackFile(String filePath) {
            LogManager.log(TAG + "unpackFile is called for url = " + filePath);
            JSDownloadManager.this.unpackFile(filePath);
        }

        @Override
        public String unpackLocationForDownloadedFile(String url) {
            String result = JSDownloadManager.this.unpackLocationForDownloadedFile(url);
            LogManager.log(TAG + "unpackLocationForDownloadedFile is called for url = " + url + " result = " + result);
            return result;
        }

        @Override
        public void getFileSize(String url, JSValue callback) {
            LogManager.log(TAG + "getFileSize is called for url = " + url);
            JSDownloadManager.this.getFileSize(url, callback);
        }

        @Override
        public Double sizeOnDisk(String url) {
            Double result = JSDownloadManager.this.sizeOnDisk(url);
            LogManager.log(TAG + "sizeOnDisk is called for url = " + url + " result = " + result);
            return result;
        }

        @Override
        public void deleteAll() {
            LogManager.log(TAG + "deleteAll is called");
            JSDownloadManager.this.deleteAll();
        }
    }

    /**
     * Prefix for every log line written by this class and its Proxy.
     */
    public static final String TAG = "DownloadManager > ";

    private static final long UPDATE_DELAY_MILLIS = 500;
    /**
     * Priority that downloadFile passes to downloadFileWithPriority.
     */
    private static final Double DOWNLOAD_PRIORITY_NORMAL = 0.5d;
    /**
     * When true, onResourceDownloaded unpacks the archive before it sends "downloadFinished", so a
     * listener can ask for the unpack location straight away.
     */
    private static final Boolean UNPACK_AUTOMATICALLY_BEFORE_DISPATCH_COMPLETE = true;

    /**
     * Eagerly built singleton; the constructor is private, so this is the only instance.
     */
    public static final JSDownloadManager instance = new JSDownloadManager();
    private final JSCoreBridge mJSCoreBridge = JSCoreBridge.getInstance();

    /**
     * Gates every notification sent to JavaScript ("downloadProgress", "downloadFinished",
     * "downloadError"). It is read on the disk IO thread in onResourceDownloaded as well as on
     * listener threads.
     */
    private Boolean mTrackingProgressEnabled = false;

    private JSDownloadManager() {}

    /**
     * Replaces whatever listener DownloadManager.INSTANCE had. Without this call, completed
     * downloads are never copied into the cache or flagged.
     */
    public void initialize(Context context) {
        DownloadManagerListener listener = new DownloadManagerListener() {
            @Override
            public void onQueued(String url, int downloadId) {
                LogManager.log(TAG + "DownloadManager.onQueued for url = " + url + " downloadId = " + downloadId);
            }

            @Override
            public void onProgressUpdated(String url, long downloadedBytes, long totalBytes, double progress) {
                LogManager.log(TAG + "DownloadManager.onProgressUpdated for url = " + url + " progress = " + progress);
                dispatchOnProgressUpdated(url, downloadedBytes, progress);
            }

            @Override
            public void onDownloadCompleted(String url, Integer downloadId, String filePath) {
                onResourceDownloaded(url, downloadId, filePath);
            }

            @Override
            public void onDownloadError(String url, Integer downloadId, String message) {
                LogManager.log(TAG + "DownloadManager.STATUS_FAILED for url = " + url + ", error message: " + message);
                // The id can be null, so the task is removed only when the manager reported one.
                if (downloadId != null) {
                    DownloadManager.INSTANCE.deleteDownloadTask(downloadId);
                }
                if (mTrackingProgressEnabled) {
                    // Scripts receive an object with only a "url" property.
                    JSObject eventData = new JSObject(mJSCoreBridge.context);
                    eventData.property("url", url);
                    JSSurveyHost.instance.sendJSNotification(null, "downloadError", eventData);
                }
            }
        };

        DownloadManager.INSTANCE.setDownloadManagerListener(listener);

        createDownloadDirectoryIfNotFound();
        startTrackingProgress();
    }

    /**
     * Same URL, same name, so every lookup can rebuild the path without a stored table. For
     * example, a URL that FileUtils.extension reports as "zip" becomes the 64-hex-digit hash
     * followed by ".zip".
     */
    private String fileNameForUrl(String resourceUrl) {
        return CryptoUtils.sha256(resourceUrl)
                + "."
                + FileUtils.extension(resourceUrl);
    }

    /**
     * Marker path is the archive path plus ".downloadedFlag". Its existence alone decides
     * urlIsDownloaded, and it outlives the archive, which a successful unpack deletes.
     */
    private File getDownloadedFileFlagOfUrl(String url) {
        return new File(fileForUrl(url).getAbsolutePath() + ".downloadedFlag");
    }

    private File fileForUrl(String urlString) {
        String fileName = fileNameForUrl(urlString);
        String resolved = FileUtils.resolve(FileUtils.downloadsDirectory, fileName);
        return new File(resolved);
    }

    /**
     * Returns the unpack directory with a trailing "/", or null when it does not exist.
     */
    @Override
    public String unpackLocationForDownloadedFile(String url) {
        File file = getUnpackingFile(url);
        if (!file.exists()) return null;

        // A trailing "/" is added so a relative path can be appended directly; "…/abc" becomes
        // "…/abc/".
        String path = file.getPath();
        if (!path.endsWith("/")) {
            path += "/";
        }

        return path;
    }

    /**
     * Runs on the network thread and reports through the callback, never by return value. HTTP
     * connections use HEAD, so only headers are fetched. getInputStream forces the request and
     * throws on connection or HTTP errors, which sends them to onError. When the server sends no
     * length, getContentLength gives -1, so the success value is -1.0.
     */
    public void getFileSizeWithCallback(String stringURL, ResultCallback<Double> callback) {
        AppExecutors.INSTANCE.executeOnNetworkThread(() -> {
            URLConnection connection = null;
            try {
                URL url = new URL(stringURL);
                connection = url.openConnection();
                if(connection instanceof HttpURLConnection){
                    ((HttpURLConnection)connection).setRequestMethod("HEAD");
                }
                connection.getInputStream();
                int contentLength = connection.getContentLength();
                LogManager.log("contentLength = " + contentLength);
                callback.onSuccess(new Result.Success<>((double) contentLength));
            }
            catch(Exception e) {
                LogManager.log("Error when getting contentLength of url: " + stringURL);
                callback.onError(new Result.Error(e));
            }
            finally {
                // Only HTTP connections have disconnect; other URL schemes are left as opened.
                if(connection instanceof HttpURLConnection){
                    ((HttpURLConnection)connection).disconnect();
                }
            }
        });
    }

    /**
     * Calls the JavaScript function Node-style as (error, size): (null, 1024.0) on success, or
     * (JSError, null) on failure. With a null callback the result is dropped, but errors are still
     * logged.
     */
    @Override
    public void getFileSize(String url, JSValue callback) {
        getFileSizeWithCallback(url, new ResultCallback<Double>() {
            @Override
            public void onSuccess(Result.Success<? extends Double> success) {
                if (callback == null) {
                    return;
                }

                mJSCoreBridge.call(callback.toFunction(), null,
                        new Object[]{mJSCoreBridge.jsNull(),
                        success.getData()});
            }

            @Override
            public void onError(Result.Error error) {
                LogManager.logException(error.getException());
                if (callback == null) {
                    return;
                }

                String message = error.getException().getMessage();
                // Some exceptions carry no message, so a fixed text naming the URL is sent
                // instead.
                if (message == null) {
                    message = "Error when getting file size of url: " + url;
                }

                mJSCoreBridge.call(callback.toFunction(), null,
                        new Object[]{new JSError(mJSCoreBridge.context, message),
                        mJSCoreBridge.jsNull()});
            }
        });
    }

    @Override
    public Double sizeOnDisk(String url) {
        File file = fileForUrl(url);
        File unpackFile = getUnpackingFile(url);

        if (unpackFile.exists()) {
            return Double.valueOf(FileUtils.sizeOfDirectory(unpackFile));
        }
        return file.exists() ? Double.valueOf((double)file.length()) : null;
    }

    @Override
    public void deleteAll() {
        DownloadManager.INSTANCE.getAllCurrentDownloadTasks(new ValueCallback<List<Pair<String, DownloadStatus>>>() {
            @Override
            public void onValue(List<Pair<String, DownloadStatus>> value) {
                DownloadManager.INSTANCE.deleteAll();

                for (Pair<String, DownloadStatus> downloadTask : value) {
                    deleteFile(downloadTask.getFirst());
                }

                File downloadsDir = new File(FileUtils.downloadsDirectory);
                FileUtils.deleteRecursively(downloadsDir);
            }
        });
    }

    @Override
    public void unpackFile(String url) {
        LogManager.log(TAG + "UnpackFile is called for url = " + url);
        File file = fileForUrl(url);
        if (!file.exists()) return;

        File unpackDir = getUnpackingFile(url);
        if (unpackDir.exists()) {
            long fileSize = FileUtils.sizeOfDirectory(unpackDir);
            if (fileSize > 0) {
                return;
            }
        }

        boolean isUnpackingSuccess = ArchiveUtils.unpackFile(file, unpackDir);
        if (isUnpackingSuccess) {
            FileUtils.deleteRecursively(file);
        } else {
            FileUtils.deleteRecursively(unpackDir);
        }
    }

    /**
     * Named by the bare hash with no extension, so it never clashes with the archive file.
     */
    private File getUnpackingFile(String url) {
        String fileName = CryptoUtils.sha256(url);
        String unpackResolved = FileUtils.resolve(FileUtils.downloadsDirectory, fileName);

        File unpackDir = new File(unpackResolved);
        return unpackDir;
    }

    private void onResourceDownloaded(String url, Integer downloadId, String filePath) {
        // All file work happens on the disk IO thread. The order matters: copy, then flag, then
        // verify the flag, and only then drop the manager's task. This way downloadStatusForURL,
        // which checks the flag first, never finds neither a flag nor a task for a finished
        // download.
        AppExecutors.INSTANCE.executeOnDiskIOThread(new Runnable() {
            @Override
            public void run() {
                // The directory may have been removed by deleteAll since initialize ran.
                createDownloadDirectoryIfNotFound();
                File filePathDownloaded = new File(filePath);
                File filePathTo = fileForUrl(url);
                LogManager.log(TAG + "Will copy resource from " + filePath + " to " + filePathTo.getPath());

                try {
                    FileUtils.copy(filePathDownloaded, filePathTo);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The temporary file in external storage is deleted whether or not the copy
                    // succeeded.
                    filePathDownloaded.delete();
                    failResourceDownload(url, downloadId, filePathTo);
                    return;
                }
                filePathDownloaded.delete();

                markUrlAsDownloaded(url);
                // markUrlAsDownloaded swallows IOException, so the flag is checked again. Without
                // a flag, the copied file is treated as a failure.
                if (!urlIsDownloaded(url)) {
                    failResourceDownload(url, downloadId, filePathTo);
                    return;
                }
                // With the flag in place, the task is no longer needed for status lookups.
                DownloadManager.INSTANCE.delete(downloadId, url);

                if (UNPACK_AUTOMATICALLY_BEFORE_DISPATCH_COMPLETE) {
                    unpackFile(url);
                }

                LogManager.log(TAG + "DownloadManager.STATUS_SUCCESSFUL after markUrlAsDownloaded");
                LogManager.log(TAG + "DownloadManager.STATUS_SUCCESSFUL");

                if (mTrackingProgressEnabled) {
                    // The notification is posted to the main thread rather than built here on the
                    // disk thread.
                    AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            JSObject eventData = new JSObject(mJSCoreBridge.context);
                            eventData.property("url", url);
                            JSSurveyHost.instance.sendJSNotification(null, "downloadFinished", eventData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the copied archive and the task so a later downloadFile call can queue the URL
     * again, then reports "downloadError" to JavaScript.
     */
    private void failResourceDownload(String url, Integer downloadId, File copiedFile) {
        copiedFile.delete();
        DownloadManager.INSTANCE.delete(downloadId, url);
        if (mTrackingProgressEnabled) {
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                JSObject eventData = new JSObject(mJSCoreBridge.context);
                eventData.property("url", url);
                JSSurveyHost.instance.sendJSNotification(null, "downloadError", eventData);
            });
        }
    }

    /**
     * Creates an empty marker file only if it is missing. A failure is only printed; callers must
     * check urlIsDownloaded afterwards.
     */
    private void markUrlAsDownloaded(String url) {
        File downloadedFlag = getDownloadedFileFlagOfUrl(url);
        if (!downloadedFlag.exists()) {
            try {
                downloadedFlag.createNewFile();
                LogManager.log(TAG + "DownloadManager marking file of url as downloaded: " + url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void createDownloadDirectoryIfNotFound() {
        File dir = new File(FileUtils.downloadsDirectory);
        // mkdirs also creates any missing parent directories.
        if (!dir.exists()) dir.mkdirs();
    }

    public void startTrackingProgress() {
        mTrackingProgressEnabled = true;
        LogManager.log(TAG + "TrackingProgress is enabled");
    }

    public void stopTrackingProgress() {
        LogManager.log(TAG + "TrackingProgress is disabled");
        mTrackingProgressEnabled = false;
    }

    @Override
    public Boolean urlIsDownloaded(String url) {
        File downloadedFlag = getDownloadedFileFlagOfUrl(url);
        return downloadedFlag.exists();
    }

    @Override
    public String downloadStatusForURL(String url)
    {
        if (urlIsDownloaded(url)) {
            return JS_DOWNLOAD_STATE_FINISHED;
        }

        // Pair of task id and status; either part may be null when the manager has no task for the
        // URL.
        Pair<Integer, DownloadStatus> downloadId = DownloadManager.INSTANCE.getDownloadStatusByUrl(url);
        DownloadStatus downloadStatus = downloadId.getSecond();
        if (downloadId.getFirst() == null || downloadStatus == null) {
            return JS_DOWNLOAD_STATE_NOT_STARTED;
        } else {
            switch (downloadStatus) {
                case COMPLETED:
                    return JS_DOWNLOAD_STATE_FINISHED;
                case QUEUED:
                case DOWNLOADING:
                    return JS_DOWNLOAD_STATE_DOWNLOADING;
                case FAILED:
                default:
                    return JS_DOWNLOAD_STATE_NOT_STARTED;
            }
        }
    }

    @Override
    public String localURLForDownloadedFile(String url)
    {
        File fileToOpen = fileForUrl(url);
        if (!fileToOpen.exists()) {
            return null;
        }

        URI fileUri = fileToOpen.toURI();

        return fileUri.toString();
    }

    @Override
    public void downloadFile(String url)
    {
        // Uses the default priority of 0.5.
        downloadFileWithPriority(url, DOWNLOAD_PRIORITY_NORMAL);
    }

    @Override
    public void downloadFileWithPriority(String url,  Double priority)
    {
        LogManager.log(TAG + "downloadFileWithPriority is called for url = " + url + ", priority = " + priority);
        String fileName = fileNameForUrl(url);
        Pair<Integer, DownloadStatus> downloadId = DownloadManager.INSTANCE.getDownloadStatusByUrl(url);
        Integer taskId = downloadId.getFirst();
        DownloadStatus downloadStatus = downloadId.getSecond();

        if (downloadStatus == DownloadStatus.DOWNLOADING
                || downloadStatus == DownloadStatus.COMPLETED
                || downloadStatus == DownloadStatus.FAILED) {
            // Resource is downloading, completed or failed

        } else if (downloadStatus == DownloadStatus.QUEUED) {
            // Resource is queued in the download manager

        } else {
            File fullFilePath = fileForUrl(url);
            if (fullFilePath.exists()) {
                return;
            }

            // The external-files directory is a staging area only; onResourceDownloaded moves the
            // file out of it.
            File downloadDirectory = App.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File downloadTo = new File(downloadDirectory, fileName);
            DownloadManager.INSTANCE.download(url, priority, downloadTo.getAbsolutePath());
        }
    }

    private void dispatchOnProgressUpdated(String url, long downloadedBytes, double progress) {
        // Negative progress values are not sent, even though the event object is built first.
        if (mTrackingProgressEnabled) {
            JSObject eventData = new JSObject(mJSCoreBridge.context);
            eventData.property("url", url);
            eventData.property("progress", progress);
            eventData.property("bytesWritten", downloadedBytes);
            if (progress >=0) {
                JSSurveyHost.instance.sendJSNotification(null, "downloadProgress", eventData);
            }
        }
    }

    @Override
    public void deleteFile(String url) {
        if (url == null) return;

        Integer downloadId = DownloadManager.INSTANCE.getDownloadStatusByUrl(url).getFirst();
        if (downloadId != null) {
            DownloadManager.INSTANCE.delete(downloadId, url);
        }

        File file = fileForUrl(url);
        if (file.exists()) {
            file.delete();
        }

        // unpackLocationForDownloadedFile returns null when the directory is missing, so this also
        // guards the recursive delete.
        String unpackLocation = unpackLocationForDownloadedFile(url);
        if (unpackLocation != null) {
            File unpackDirectory = new File(unpackLocation);
            if (unpackDirectory.exists()) {
                FileUtils.deleteRecursively(unpackDirectory);
            }
        }

        File downloadedFlag = getDownloadedFileFlagOfUrl(url);
        if (downloadedFlag.exists()) {
            downloadedFlag.delete();
        }
    }

    enum DownloadTaskState{PENDING, RUNNING, PAUSED, SUCCESSFUL, FAILED}

    /**
     * Holds a task's id, URL, state, progress and priority; only the id has an accessor.
     */
    static class DownloadTask {
        private final long mId;
        private final String mUrl;
        private DownloadTaskState mDownloadTaskState;
        private Double mProgress;
        private Double mPriority;

        public DownloadTask(long taskId,
                            String url,
                            DownloadTaskState downloadTaskState,
                            Double progress,
                            Double priority) {
            mId = taskId;
            mUrl = url;
            mDownloadTaskState = downloadTaskState;
            mProgress = progress;
            mPriority = priority;
        }

        public long getId() {
            return mId;
        }
    }
}
