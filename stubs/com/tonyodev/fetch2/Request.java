// Stand-in for Fetch 2 (com.tonyodev.fetch2.Request): what to download (url) and where (file path).
package com.tonyodev.fetch2;

/**
 * getUrl and getFile are package-private in this stub, unlike Fetch, whose Request exposes both
 * publicly.
 */
public class Request {
    private final String url;
    private final String file;
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;
    private String tag;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    String getUrl() { return url; }

    String getFile() { return file; }

    public Priority getPriority() { return priority; }

    public void setPriority(Priority priority) { this.priority = priority; }

    public NetworkType getNetworkType() { return networkType; }

    public void setNetworkType(NetworkType networkType) { this.networkType = networkType; }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }
}
