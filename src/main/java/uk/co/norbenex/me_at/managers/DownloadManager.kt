/*
 * Runs file downloads through one Fetch instance, built when the object is first used, with an
 * OkHttp downloader, progress reports every 100 ms and at most ten downloads running at once. The
 * listener registered in init stores the latest Download snapshot from each callback in
 * downloadMap, keyed by URL. It also forwards queue, progress, completion and error events to the
 * single DownloadManagerListener. Callers start work with download, which turns a 0..1 priority
 * into a Fetch priority. They read state either from downloadMap through getDownloadStatusByUrl or
 * straight from Fetch through getAllCurrentDownloadTasks. Events raised while no listener is set
 * are not replayed.
 */
package uk.co.norbenex.me_at.managers

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2okhttp.OkHttpDownloader

import kotlin.Pair

import okhttp3.OkHttpClient

import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.async.ValueCallback

object DownloadManager {
    /**
     * Holds the last Download snapshot per URL, overwritten by each listener callback. Removed,
     * cancelled or deleted downloads keep their entry with the final status, and a second download
     * of the same URL replaces the first entry.
     */
    var downloadMap: MutableMap<String, Download> = mutableMapOf()
    /**
     * Only one receiver exists at a time; while it is null, forwarded events are dropped.
     */
    var listener: DownloadManagerListener? = null

    var fetch: Fetch

    init {
        val client: OkHttpClient = OkHttpClient.Builder().build()

        // Progress is reported every 100 ms and up to 10 downloads run concurrently, all through
        // this one OkHttp client.
        val fetchConfiguration: FetchConfiguration =
            FetchConfiguration
                .Builder(App.instance)
                .setHttpDownloader(OkHttpDownloader(client))
                .setProgressReportingInterval(100L)
                .setDownloadConcurrentLimit(10)
                .build()

        fetch = Fetch.getInstance(fetchConfiguration)

        val fetchListener: FetchListener = object : FetchListener {
            // Forwards the Fetch id first, then an initial progress event, so the listener can
            // link the URL to an id before progress arrives.
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onQueued for url = ${download.url} status = ${download.status}")
                listener?.onQueued(download.url, download.id)
                dispatchOnProgressUpdated(download)
            }

            // Removal keeps the map entry, now with the removed status, which
            // getDownloadStatusByUrl reports as NONE.
            override fun onRemoved(download: Download) {
                LogManager.log("DownloadManager > DownloadManager.onRemoved for url = ${download.url} status = ${download.status}")
                downloadMap.put(download.url, download)
            }

            override fun onResumed(download: Download) {
                LogManager.log("DownloadManager > DownloadManager.onResumed for url = ${download.url} status = ${download.status}")
                downloadMap.put(download.url, download)
            }

            override fun onStarted(
                download: Download,
                downloadBlocks: List<DownloadBlock>,
                totalBlocks: Int
            ) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onStarted for url = ${download.url} status = ${download.status}")
                dispatchOnProgressUpdated(download)
            }

            override fun onWaitingNetwork(download: Download) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onWaitingNetwork for url = ${download.url} status = ${download.status}")
            }

            override fun onAdded(download: Download) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onAdded for url = ${download.url} status = ${download.status}")
                dispatchOnProgressUpdated(download)
            }

            override fun onCancelled(download: Download) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onCancelled for url = ${download.url} status = ${download.status}")
            }

            override fun onCompleted(download: Download) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onCompleted for url = ${download.url} status = ${download.status}")
                // Passes the download's file path as targetFilePath; the id here is always set.
                listener?.onDownloadCompleted(download.url, download.id, download.file)
            }

            override fun onDeleted(download: Download) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onDeleted for url = ${download.url} status = ${download.status}")
            }

            override fun onDownloadBlockUpdated(
                download: Download,
                downloadBlock: DownloadBlock,
                totalBlocks: Int
            ) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > onDownloadBlockUpdated for url: ${download.url}, progress = ${download.progress}")
            }

            // Errors are not logged here. The listener gets the error name and numeric value, e.g.
            // name X with value 3 gives "X, code = 3".
            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                downloadMap.put(download.url, download)
                val errorCode: Int = error.value
                val errorName: String = error.name
                val errorDescription = "$errorName, code = $errorCode"

                listener?.onDownloadError(download.url, download.id, errorDescription)
            }

            override fun onPaused(download: Download) {
                downloadMap.put(download.url, download)
                LogManager.log("DownloadManager > DownloadManager.onPaused for url = ${download.url} status = ${download.status}")
            }

            // There is no direct map write here, because dispatchOnProgressUpdated stores the
            // snapshot before notifying.
            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {
                LogManager.log("DownloadManager > onProgress is called for url: ${download.url}, progress = ${download.progress}, download.status = ${download.status}")
                dispatchOnProgressUpdated(download)
            }

            // Fetch progress is a whole percentage. A negative value is clamped to 0 and the rest
            // is scaled to a fraction, e.g. 45 gives 0.45 and -1 gives 0.0. Byte counts are passed
            // through unchanged.
            private fun dispatchOnProgressUpdated(download: Download) {
                LogManager.log("DownloadManager > dispatchOnProgressUpdated is called for url: ${download.url}, progress = ${download.progress}, download.status = ${download.status}")
                downloadMap.put(download.url, download)
                val progress = if (download.progress < 0) 0 else download.progress

                val total: Long = download.total
                val bytesDownloaded: Long = download.downloaded
                val progressValue: Double = progress / 100.0

                listener?.onProgressUpdated(download.url, bytesDownloaded, total, progressValue)
            }
        }

        fetch.addListener(fetchListener)
    }

    /**
     * Replaces any earlier listener; events already fired are not resent.
     */
    fun setDownloadManagerListener(listener: DownloadManagerListener) {
        this.listener = listener
    }

    fun deleteDownloadTask(downloadId: Int) {
        fetch.delete(downloadId)
    }

    /**
     * Uses the URL as the request tag and allows any network type. The success callback does
     * nothing, so tracking starts with the onAdded and onQueued callbacks. An enqueue failure
     * instead reaches onDownloadError with a null id, since no download exists.
     */
    fun download(url: String, priority: Double, targetFilePath: String) {
        val requestPriority: Priority = priorityDoubleToEnum(priority)
        val request: Request = Request(url, targetFilePath)
        request.priority = requestPriority
        request.networkType = NetworkType.ALL
        request.tag = url

        LogManager.log("DownloadManager >  will enqueue task for url: $url, and targetFilePath: $targetFilePath")
        fetch.enqueue(
            request,
            Func<Request> { updatedRequest -> },
            Func<Error> { error: Error ->
                val errorCode: Int = error.value
                val errorName: String = error.name
                val throwable: Throwable? = error.throwable
                // The throwable message is appended right after the error name, without a
                // separator.
                val errorDescription = "$errorName${throwable?.message}, code = $errorCode"

                listener?.onDownloadError(url, null, errorDescription)
            }
        )
    }

    fun getAllCurrentDownloadTasks(callback: @JvmSuppressWildcards ValueCallback<List<Pair<String, DownloadStatus>>>) {
        val statusList: List<Status> = Status.values().toList()
        fetch.getDownloadsWithStatus(statusList) { downloadList ->
            val result: List<Pair<String, DownloadStatus>> = downloadList.map { download ->
                val url = download.url
                val downloadStatus = libStatusToDownloadStatus(download)
                url to downloadStatus
            }
            callback.onValue(result)
        }
    }

    /**
     * delete has Fetch drop the download and its file, while remove drops only the record and
     * leaves the file on disk.
     */
    fun delete(downloadId: Int, url: String) {
        fetch.delete(downloadId)
        LogManager.log("DownloadManager >  deleted download with id: $downloadId, url: $url")
    }

    fun remove(downloadId: Int, url: String) {
        fetch.remove(downloadId)
        LogManager.log("DownloadManager >  removed download with id: $downloadId, url: $url")
    }

    fun deleteAll() {
        fetch.deleteAll()
    }

    /**
     * Reads only the cached snapshots, so the answer reflects the last callback; an unseen URL
     * gives (null, null).
     */
    fun getDownloadStatusByUrl(url: String): Pair<Int?, DownloadStatus?> {
        if (!downloadMap.containsKey(url)) {
            return null to null
        } else {
            val download: Download = downloadMap[url] ?: return null to null
            val downloadStatus: DownloadStatus = libStatusToDownloadStatus(download)

            return download.id to downloadStatus
        }
    }

    /**
     * Only four statuses map one to one; PAUSED, CANCELLED, REMOVED, DELETED and any other value
     * become NONE.
     */
    private fun libStatusToDownloadStatus(download: Download): DownloadStatus {
        val status = download.status
        return when (status) {
            Status.COMPLETED -> DownloadStatus.COMPLETED
            Status.DOWNLOADING -> DownloadStatus.DOWNLOADING
            Status.QUEUED -> DownloadStatus.QUEUED
            Status.FAILED -> DownloadStatus.FAILED
            else -> DownloadStatus.NONE
        }
    }

    /**
     * Thresholds are inclusive: 0.33 gives LOW, 0.5 gives NORMAL and 0.66 gives HIGH. Values below
     * 0 or above 1 fall into LOW or HIGH.
     */
    private fun priorityDoubleToEnum(priority: Double): Priority {
        return if (priority <= 0.33) {
            Priority.LOW
        } else if (priority >= 0.66) {
            Priority.HIGH
        } else {
            Priority.NORMAL
        }
    }

}
