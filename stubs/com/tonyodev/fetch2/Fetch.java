// Stand-in for Fetch 2 (com.tonyodev.fetch2.Fetch): a download queue that really downloads each
// enqueued Request with OkHttp into its file on background threads (higher Priority first, then
// in enqueue order), keeps each Download's status and byte counts, and reports to its
// FetchListeners and Func callbacks on the main looper.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class Fetch {
    private final FetchConfiguration config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Downloads live only in this map, so they are lost with the instance. Fetch 2 keeps them in
     * its database across instances and app restarts.
     */
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor executor;
    private long enqueued;

    private Fetch(FetchConfiguration config) {
        this.config = config;
        executor = new ThreadPoolExecutor(config.concurrentLimit, config.concurrentLimit, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, "Fetch");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public static Fetch getInstance(FetchConfiguration fetchConfiguration) {
        return new Fetch(fetchConfiguration);
    }

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    /** Queues request; a request for the same url and file that is still queued or running fails. */
    public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        Download download;
        synchronized (this) {
            Download old = downloads.get(new Download(request, 0).id);
            if (old != null && (old.status == Status.QUEUED || old.status == Status.DOWNLOADING)) {
                post(() -> func2.call(new Error("REQUEST_ALREADY_EXIST", 1, null)));
                return;
            }
            if (okhttp3.HttpUrl.parse(request.getUrl()) == null || request.getFile() == null) {
                post(() -> func2.call(new Error("REQUEST_NOT_VALID", 2, null)));
                return;
            }
            download = new Download(request, enqueued++);
            downloads.put(download.id, download);
        }
        Download added = download.snapshot();
        post(() -> func.call(request));
        notifyListeners(listener -> listener.onAdded(added));
        notifyListeners(listener -> listener.onQueued(added, false));
        executor.execute(new Task(download));
    }

    public void delete(int id) {
        drop(id, Status.DELETED);
    }

    public void remove(int id) {
        drop(id, Status.REMOVED);
    }

    public void deleteAll() {
        List<Integer> ids;
        synchronized (this) {
            ids = new ArrayList<>(downloads.keySet());
        }
        for (int id : ids) drop(id, Status.DELETED);
    }

    public void getDownloadsWithStatus(List<Status> statuses, Func<List<Download>> func) {
        List<Download> result = new ArrayList<>();
        synchronized (this) {
            for (Download download : downloads.values()) {
                if (statuses.contains(download.status)) result.add(download.snapshot());
            }
        }
        post(() -> func.call(result));
    }

    /** Forgets the download and stops its transfer; DELETED also deletes its file. */
    private void drop(int id, Status status) {
        Download download;
        synchronized (this) {
            download = downloads.remove(id);
            if (download == null) return;
            download.status = status;
        }
        okhttp3.Call call = download.call;
        if (call != null) call.cancel();
        if (status == Status.DELETED) new File(download.file).delete();
        Download dropped = download.snapshot();
        notifyListeners(status == Status.DELETED ? listener -> listener.onDeleted(dropped)
                : listener -> listener.onRemoved(dropped));
    }

    private void download(Download download) {
        synchronized (this) {
            if (download.status != Status.QUEUED) return;
            download.status = Status.DOWNLOADING;
        }
        Download started = download.snapshot();
        // No download blocks are tracked here: listeners always get an empty list with a total of
        // 1, where Fetch 2 reports the download's actual blocks.
        notifyListeners(listener -> listener.onStarted(started, Collections.<DownloadBlock>emptyList(), 1));
        download.call = config.downloader.newCall(download.url);
        try (Response response = download.call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                fail(download, new Error("HTTP_ERROR", response.code(), null));
                return;
            }
            if (download.status != Status.DOWNLOADING) return;
            download.total = body.contentLength();
            File file = new File(download.file);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            long start = System.currentTimeMillis();
            long lastReport = start;
            // The file is always written from its first byte, so an interrupted download starts
            // over; Fetch 2 can resume a partial file with a range request.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while (download.status == Status.DOWNLOADING && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    download.downloaded += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= config.progressInterval) {
                        lastReport = now;
                        long perSecond = download.downloaded * 1000 / Math.max(1, now - start);
                        long eta = download.total > 0 && perSecond > 0
                                ? (download.total - download.downloaded) * 1000 / perSecond : -1;
                        Download progress = download.snapshot();
                        notifyListeners(listener -> listener.onProgress(progress, eta, perSecond));
                    }
                }
            }
            synchronized (this) {
                if (download.status != Status.DOWNLOADING) {
                    if (download.status == Status.DELETED) file.delete();
                    return;
                }
                download.total = download.downloaded;
                download.status = Status.COMPLETED;
            }
            Download completed = download.snapshot();
            notifyListeners(listener -> listener.onCompleted(completed));
        } catch (IOException e) {
            fail(download, new Error("IO_ERROR", 3, e));
        }
    }

    private void fail(Download download, Error error) {
        synchronized (this) {
            if (download.status == Status.DELETED) new File(download.file).delete();
            if (download.status != Status.DOWNLOADING) return;
            download.status = Status.FAILED;
        }
        Download failed = download.snapshot();
        notifyListeners(listener -> listener.onError(failed, error, error.getThrowable()));
    }

    private void notifyListeners(Consumer<FetchListener> event) {
        post(() -> {
            for (FetchListener listener : listeners) event.accept(listener);
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** A queued download; the executor's queue takes higher priority first, then enqueue order. */
    private class Task implements Runnable, Comparable<Task> {
        final Download download;

        Task(Download download) {
            this.download = download;
        }

        @Override
        public void run() {
            download(download);
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.download.request.getPriority().compareTo(download.request.getPriority());
            return byPriority != 0 ? byPriority : Long.compare(download.order, other.download.order);
        }
    }
}
