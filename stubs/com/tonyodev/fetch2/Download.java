// Stand-in for Fetch 2 (com.tonyodev.fetch2.Download): one download's state. Listeners and
// queries get snapshots; the stand-in Fetch keeps the live one.
package com.tonyodev.fetch2;

public class Download implements Cloneable {
    final int id;
    final String url;
    final String file;
    final Request request;
    final long order;
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;
    volatile okhttp3.Call call;

    Download(Request request, long order) {
        this.request = request;
        this.url = request.getUrl();
        this.file = request.getFile();
        this.id = (url + "\n" + file).hashCode();
        this.order = order;
    }

    public int getId() { return id; }

    public String getUrl() { return url; }

    public String getFile() { return file; }

    public Status getStatus() { return status; }

    public long getDownloaded() { return downloaded; }

    /** Total bytes, or -1 while unknown. */
    public long getTotal() { return total; }

    /** Percent 0..100, or -1 while the total is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) return 100;
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    Download snapshot() {
        try {
            return (Download) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
