// Stand-in for Fetch 2 (com.tonyodev.fetch2.FetchConfiguration): the downloader, how often
// progress is reported and how many downloads run at once.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import okhttp3.OkHttpClient;

/**
 * Builder values are copied into the configuration on build; the Builder's Context is dropped
 * here, unlike Fetch's, which keeps the application context.
 */
public class FetchConfiguration {
    final OkHttpDownloader downloader;
    final long progressInterval;
    final int concurrentLimit;

    private FetchConfiguration(Builder builder) {
        downloader = builder.downloader;
        progressInterval = builder.progressInterval;
        concurrentLimit = builder.concurrentLimit;
    }

    public static class Builder {
        private OkHttpDownloader downloader = new OkHttpDownloader(new OkHttpClient());
        private long progressInterval = 2000L;
        private int concurrentLimit = 1;

        public Builder(Context context) {
        }

        public Builder setHttpDownloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder setProgressReportingInterval(long progressReportingIntervalMillis) {
            this.progressInterval = progressReportingIntervalMillis;
            return this;
        }

        public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
            this.concurrentLimit = Math.max(1, downloadConcurrentLimit);
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
