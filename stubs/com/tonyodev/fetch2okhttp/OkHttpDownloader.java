// Stand-in for Fetch 2's OkHttp downloader (com.tonyodev.fetch2okhttp): the OkHttp client the
// stand-in Fetch downloads with.
package com.tonyodev.fetch2okhttp;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpDownloader {
    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    /** Used by the stand-in Fetch: a GET call for url. */
    public Call newCall(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }
}
