/*
 * Wraps a click action so that clicks arriving too soon after the last accepted one are ignored.
 */
package uk.co.norbenex.me_at.ext

import android.os.SystemClock
import android.view.View

class SafeClickListener(
    private var defaultInterval: Int = 600,
    private val onSafeCLick: (View) -> Unit
) : View.OnClickListener {
    private var lastTimeClicked: Long = 0
    override fun onClick(v: View) {
        // Ignored clicks do not move lastTimeClicked: accepted at 1000 ms, ignored at 1400,
        // accepted at 1600.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeCLick(v)
    }
}
