/*
 * Shared thread pools for the app. Disk work goes to one thread, so those tasks run one at a time
 * in the order they were sent. Network and background work each get their own fixed pool of five
 * threads. Main-thread work is posted to an async Handler, whose messages sync barriers do not
 * hold back.
 */
package uk.co.norbenex.me_at.app

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Global executor pools for the whole application.
 */
object AppExecutors {

  private val diskIO: Executor = Executors.newSingleThreadExecutor()

  private val networkIO: Executor = Executors.newFixedThreadPool(5)

  private val backgroundIO: Executor = Executors.newFixedThreadPool(5)

  private val mainThreadHandler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())

  fun isMainThread() = Looper.getMainLooper().isCurrentThread()

  fun executeOnBackgroundThread(runnable: Runnable) {
    backgroundIO.execute(runnable)
  }

  fun executeOnNetworkThread(runnable: Runnable) {
    networkIO.execute(runnable)
  }

  fun executeOnDiskIOThread(runnable: Runnable) {
    diskIO.execute(runnable)
  }

  fun executeOnMainThread(runnable: Runnable) {
    mainThreadHandler.post(runnable)
  }

  fun executeOnMainThreadDelayed(runnable: Runnable, delayMillis: Long) {
    mainThreadHandler.postDelayed(runnable, delayMillis)
  }
}
