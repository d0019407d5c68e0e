/*
 * Hands work to Android system components. Text goes to a share chooser. Image URLs go to the
 * system download manager, which saves them in the public Pictures folder and notifies when done.
 */
package com.obdalia.viewer.platform

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast

class AndroidPlatformShare(private val context: Context) : PlatformShare {

    override fun shareText(text: String, subject: String?) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            if (subject != null) putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // The chooser title falls back to "Share" when no subject is given.
        val chooser = Intent.createChooser(send, subject ?: "Share")
        // NEW_TASK is needed because context may not be an Activity, and starting an activity from
        // a non-Activity context without it throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    override fun downloadImage(url: String, displayName: String) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Example: displayName "slide-3" is saved as Pictures/OStudi/slide-3.png.
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(displayName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Save to the public Pictures/OStudi folder.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "OStudi/$displayName.png")
                // Metered and roaming networks are allowed so the download is not held back
                // waiting for another network.
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            dm.enqueue(req)
            // The toast only confirms that the request was queued, not that the download finished.
            Toast.makeText(context, "Downloading slide…", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            // Failures while building or queuing the request are logged and shown as a toast
            // instead of being passed to the caller.
            Log.w("PlatformShare", "Download failed: ${e.message}")
            Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show()
        }
    }
}
