/*
 * Declares the calls JavaScript can make on the download manager, implemented by both
 * JSDownloadManager and its Proxy, along with the three status strings returned by
 * downloadStatusForURL.
 */
package uk.co.norbenex.me_at.javascript;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

public interface JSDownloadManagerJsExport extends JsExport {
    /**
     * Interface fields are implicitly static and final; scripts compare status results against
     * these exact strings.
     */
    public String JS_DOWNLOAD_STATE_NOT_STARTED = "notStarted";
    public String JS_DOWNLOAD_STATE_DOWNLOADING = "downloading";
    public String JS_DOWNLOAD_STATE_FINISHED = "finished";

    public Boolean urlIsDownloaded(String url);
    public String downloadStatusForURL(String url);
    public String localURLForDownloadedFile(String url);
    public void   downloadFile(String url);
    public void   downloadFileWithPriority(String url, Double priority);
    public void   deleteFile(String filePath);
    public void   unpackFile(String filePath);
    public String unpackLocationForDownloadedFile(String url);
    public void   getFileSize(String url, JSValue callback);
    public Double sizeOnDisk(String url);
    public void   deleteAll();
}
