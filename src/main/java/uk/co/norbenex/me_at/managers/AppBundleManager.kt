package uk.co.norbenex.me_at.managers

import android.content.Context
import java.io.IOException
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.utils.FileUtils

// copy the bundle folder from the apk assets to internal storage
object AppBundleManager {


    fun copyBundleFromAssetsToInternalStorage(context: Context) {
        // check if the bundle folder exists in the asset folder
        try {
            // An empty listing means the bundle folder is missing, so the check fails loudly.
            if (context.assets.list("bundle").isNullOrEmpty()) throw IOException("bundle folder missing")

        } catch (e: IOException) {
            e.printStackTrace()
            throw Error("Bundle folder doesn't exist in the asset folder in the apk!")
        }

        // revision of the bundle shipped with this apk
        val newRevision = "6276b3c55eb1c2e08038512ea849ce6ebfd0b4d9"
        // get revision from shared preferences
        val currentRevision = App.instance.preferences.currentAppBundleHeadSha

        // if the new revision is the same as the saved revision, don't copy the assets folder to internal storage
        // this is done to prevent the assets folder from all being copied every time the app is opened
        // if the new revision is different, copy the assets folder to internal storage
        val isFirstTime = currentRevision == null
        // A copy happens when no revision is stored or the stored one differs. A matching revision
        // skips it.
        val revisionChanged = currentRevision != null && currentRevision != newRevision
        if (isFirstTime || revisionChanged) {
            // copy the assets folder to internal storage
            LogManager.log("copyAssetsDirToInternalStorage...")

            if (isFirstTime) {
                CrashlyticsManager.logMessage("Copying assets from apk to internal storage for the first time!")
            } else if (revisionChanged) {
                CrashlyticsManager.logMessage("Copying assets from apk to internal storage because the revision has changed.")
            }

            // The revision is saved only after this returns. If the copy throws, the old value
            // stays and the copy is retried on the next run.
            FileUtils.copyAssetsDirToInternalStorage(
                context, // context
                "bundle", // src
                FileUtils.dataDirectory,  // dest
                true // overwrite
            )
            // save the new revision to shared preferences
            App.instance.preferences.currentAppBundleHeadSha = newRevision
        }
    }

}
