/*
 * Wraps the Play in-app review API and the store listing. initializeFlow must run first: it asks
 * for a ReviewInfo in the background and stores it only if the request succeeds. startFlow
 * silently does nothing until both the manager and the ReviewInfo exist.
 */
package uk.co.norbenex.me_at.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

object AppReviewManager {

  private var reviewManager: ReviewManager? = null
  private var reviewInfo: ReviewInfo? = null

  fun initializeFlow(context: Context) {
    try {
      this.reviewManager = ReviewManagerFactory.create(context)
      this.reviewManager?.requestReviewFlow()?.addOnCompleteListener { request ->
        try {
          // A failed request leaves reviewInfo null, so later startFlow calls return without
          // showing anything.
          if (request.isSuccessful) {
            this.reviewInfo = request.result
          }
        }
        catch (ex: Exception) {}
      }
    }
    catch (ex: Exception) {}
  }

  fun startFlow(activity: Activity) {
    val reviewManager = reviewManager ?: return
    val reviewInfo = reviewInfo      ?: return
    val reviewFlow = reviewManager.launchReviewFlow(activity, reviewInfo)
    reviewFlow.addOnCompleteListener { _ -> }
  }

  fun rateMe(activity: Activity) {
    try {
      activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
    }
    catch (ex: ActivityNotFoundException) {
      // Used when no installed app handles the market scheme; the same listing opens in a browser
      // instead.
      activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName)))
    }
  }
}
