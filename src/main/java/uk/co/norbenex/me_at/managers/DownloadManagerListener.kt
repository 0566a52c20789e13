/*
 * Callback set for DownloadManager events, keyed by URL. Progress arrives as a 0..1 fraction, and
 * an error's id is null when enqueueing failed.
 */
package uk.co.norbenex.me_at.managers

interface DownloadManagerListener {
    fun onProgressUpdated(
        url: String,
        bytesDownloaded: Long,
        totalBytes: Long,
        progress: Double
    )

    fun onQueued(
        url: String,
        downloadId: Int
    )

    fun onDownloadCompleted(
        url: String,
        downloadId: Int?,
        targetFilePath: String
    )

    fun onDownloadError(
        url: String,
        downloadId: Int?,
        errorMessage: String
    )
}
