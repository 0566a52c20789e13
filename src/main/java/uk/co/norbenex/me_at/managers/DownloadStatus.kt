/*
 * App-side download states; NONE covers every Fetch status without its own value.
 */
package uk.co.norbenex.me_at.managers

enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    NONE
}
