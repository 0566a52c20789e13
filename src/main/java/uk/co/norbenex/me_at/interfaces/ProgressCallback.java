/*
 * Receives a progress value as a double; its scale is set by the caller.
 */
package uk.co.norbenex.me_at.interfaces;

public interface ProgressCallback {
    void onProgress(double progress);
}
