/*
 * Runs a copy of a fixed set of keys from the default shared preferences into SecurePreferences.
 * Each copied key is queued for removal from the default preferences, and all removals are written
 * together by one commit at the end. Revision and iconBadgeNumber are moved whenever they are
 * present. The other keys are moved only when their stored string is non-null; a null value leaves
 * the key in place.
 */
package uk.co.norbenex.me_at.managers

import android.content.Context
import android.preference.PreferenceManager

import uk.co.norbenex.me_at.utils.SecurePreferences

object MigrationManager {
    // Moves values from the default shared preferences into secure preferences
    fun migrateSharedPreferences(context: Context, preferences: SecurePreferences) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()

        if (sharedPreferences.contains("Revision")) {
            val revision = sharedPreferences.getString("Revision", "0")
            preferences.putString("Revision", revision)
            editor.remove("Revision")
        }

        if (sharedPreferences.contains("Project")) {
            val project = sharedPreferences.getString("Project", null)
            // A null value skips both the copy and the removal.
            project?.let {
                preferences.putString("Project", project)
                editor.remove("Project")
            }
        }

        if (sharedPreferences.contains("iconBadgeNumber")) {
            // The badge count is stored as an int but copied as a string, so 5 becomes "5".
            val iconBadgeNumber = sharedPreferences.getInt("iconBadgeNumber", 0)
            preferences.putString("iconBadgeNumber", iconBadgeNumber.toString())
            editor.remove("iconBadgeNumber")
        }

        if (sharedPreferences.contains("Hash")) {
            val hash = sharedPreferences.getString("Hash", null)
            hash?.let {
                preferences.putString("Hash", hash)
                editor.remove("Hash")
            }
        }

        if (sharedPreferences.contains("latestInsightsETag")) {
            val eTag = sharedPreferences.getString("latestInsightsETag", null)
            eTag?.let {
                preferences.putString("latestInsightsETag", eTag)
                editor.remove("latestInsightsETag")
            }
        }

        if (sharedPreferences.contains("appInstallationId")) {
            val uuid = sharedPreferences.getString("appInstallationId", null)
            uuid?.let {
                preferences.putString("appInstallationId", uuid)
                editor.remove("appInstallationId")
            }
        }

        // commit writes synchronously, and its Boolean result is not checked. No key leaves the
        // default preferences before this line.
        editor.commit()
    }
}
