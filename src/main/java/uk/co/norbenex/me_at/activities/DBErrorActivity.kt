/*
 * Shows a database-error screen whose single button builds a support email. The email carries
 * device, OS and app version details, a pass key and an installation id. It also tries to attach a
 * raw copy of the local database. The message is sent through the system share chooser, so the
 * user picks the mail app.
 */
package uk.co.norbenex.me_at.activities

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import uk.co.norbenex.me_at.R
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.database.DBHelper
import uk.co.norbenex.me_at.utils.MiscUtils
import uk.co.norbenex.me_at.utils.PSYTIdentifiers

class DBErrorActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.db_error_layout)

        // The email is only built when the button is pressed, not when the screen opens.
        findViewById<Button>(R.id.btnSendDatabase).setOnClickListener {
            sendDB()
        }
    }

    private fun sendDB() {
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "plain/text"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@support.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Assistance needed: Local DB Error")

            // Get a PackageInfo from the current application's ApplicationContext
            val packageInfo: PackageInfo? = try {
                // Flag 0 asks only for the basic package data, which is enough for the version
                // name and code.
                App.instance.packageManager.getPackageInfo(App.instance.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                // With a null package info, the version block below becomes an empty string and
                // the rest of the text is still sent.
                null
            }

            // The body keeps its line layout through trimIndent, and the nested version block is
            // trimmed on its own before being inserted.
            putExtra(
                Intent.EXTRA_TEXT,
                """
            -------------------
            Technical error details, do not remove!
            Device: ${Build.MANUFACTURER} ${Build.MODEL}
            OS Version: ${Build.VERSION.RELEASE}
            ${
                    if (packageInfo != null) {
                        """
                App version: ${packageInfo.versionName}
                Version code: ${packageInfo.versionCode}
            """.trimIndent()
                    } else ""
                }
            
            PFF: ${DBHelper.getPassKey()}
            Local key: ${PSYTIdentifiers.appInstallationId()}
        """.trimIndent()
            )
            // The plain database copy is tried first. If that copy throws an Error, the app_enc.db
            // copy is tried instead. If both fail, only a log line is written and the email goes
            // out with no attachment.
            try {
                val rawDBFile: File = MiscUtils.rawDBCopy(this@DBErrorActivity, "app.db")
                // The stream URI is the content provider authority from resources plus the copied
                // file's name, so the attachment is addressed by file name alone.
                putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.parse("content://${resources.getString(R.string.custom_content_provider_authority)}/${rawDBFile.name}"))
            } catch (e: Error) {
                try {
                    val rawDBFile: File = MiscUtils.rawDBCopy(this@DBErrorActivity, "app_enc.db")
                    putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse("content://${resources.getString(R.string.custom_content_provider_authority)}/${rawDBFile.name}"))
                } catch (e2: Error) {
                    Log.e("DBError", "Failed to attach either database")
                }
            }
        }
        // Wrapping the intent in a chooser shows the app picker each time rather than sending
        // straight to a default handler.
        startActivity(Intent.createChooser(emailIntent, "Send error email"))
    }

}
