/*
 * Requests one runtime permission on behalf of a caller that cannot ask itself. The caller starts
 * it with the intent from getStartIntent. The screen asks for the permission as soon as it is
 * created and closes once the answer comes back. For the notification permission, the result is
 * passed on to the JavaScript side.
 */
package uk.co.norbenex.me_at.activities

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import uk.co.norbenex.me_at.managers.JSNotificationCenterManager

/**
 * Intent extra key under which getStartIntent stores the permission name and onCreate reads it
 * back.
 */
private const val PERMISSION = "AGR_PERMISSION"

private const val REQUEST_CODE = 20

class PermissionDelegateActivity : FragmentActivity() {

    companion object {
        @JvmStatic fun getStartIntent(context: Context, permission: String) =
            Intent(context, PermissionDelegateActivity::class.java).apply {
                putExtra(PERMISSION, permission)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra there is nothing to request, so the activity closes at once and skips
        // the request.
        val permissionToCheck = intent.getStringExtra(PERMISSION) ?: run {
            finish()
            return
        }

        ActivityCompat.requestPermissions(
            this,
            arrayOf(permissionToCheck),
            REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored, and the activity then stays open.
        if (requestCode == REQUEST_CODE) {
            // assume first/only permissions in array is requested
            if (permissions.firstOrNull() == POST_NOTIFICATIONS) {
                // Sends true only when the first grant result is PERMISSION_GRANTED; any other
                // result sends false.
                JSNotificationCenterManager.sendUINotificationsEnabledNotificationToJS(
                    grantResults.first() == PackageManager.PERMISSION_GRANTED
                )
            }

            finish()
        }
    }
}
