/*
 * Checks a remote JSON manifest for a higher version code and, if one is found, takes the user
 * through two dialogs, an install-permission check, a DownloadManager download, a signature check
 * and finally the system installer. checkForUpdate does the network work on the IO dispatcher and
 * switches to Main for dialogs and error toasts. Each positive button leads to the next step,
 * ending in downloadApk. downloadApk enqueues the download and hands its id and target file to a
 * one-shot broadcast receiver. On success that receiver verifies the archive with
 * isSignedLikeInstalledApp before installApk opens it through a FileProvider URI.
 */
package com.example.aichatapp

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

object UpdateChecker {
    /**
     * Returns at once, because the work runs in a new coroutine and every outcome is reported from
     * inside it, never to the caller. An update is offered only when the server's versionCode is
     * strictly greater than currentVersionCode, so equal codes (say 42 and 42) show nothing.
     */
    fun checkForUpdate(context: Context, currentVersionCode: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("https://update-server.example/version.json")
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // Both limits are 5000 ms; a stalled connect or read throws
                    // SocketTimeoutException, which the catch below turns into "Connection
                    // timeout".
                    connectTimeout = 5000
                    readTimeout = 5000
                    doInput = true

                    // Set both User-Agent and Cache-Control headers
                    val versionName =
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    // Headers must be set before responseCode is read, because reading it sends
                    // the request and later property changes would throw.
                    setRequestProperty("User-Agent", "YourAppName/$versionName")
                    setRequestProperty("Cache-Control", "no-cache")

                    // Any status outside 200..299, such as 304 or 404, becomes an IOException and
                    // is reported through the generic "Update check failed" branch.
                    if (responseCode !in 200..299) {
                        throw IOException("HTTP error code: $responseCode")
                    }

                    // The whole body is read into memory, and use closes the reader even if
                    // reading throws.
                    val response = inputStream.bufferedReader().use { reader -> reader.readText() }
                    // Checking with has before the getters makes a missing key fail with a named
                    // message; a value that can't be read as a long still throws JSONException
                    // from getLong.
                    JSONObject(response).let { json ->
                        // Validate JSON structure
                        if (!json.has("versionCode")) throw JSONException("Missing versionCode")
                        if (!json.has("apkUrl")) throw JSONException("Missing apkUrl")

                        val latestVersionCode = json.getLong("versionCode")
                        val apkUrl = json.getString("apkUrl")

                        // Basic URL validation
                        if (!android.webkit.URLUtil.isValidUrl(apkUrl)) {
                            // This is not a JSONException, so the user sees "Update check failed -
                            // Invalid APK URL".
                            throw MalformedURLException("Invalid APK URL")
                        }

                        if (latestVersionCode > currentVersionCode) {
                            withContext(Dispatchers.Main) {
                                // A dialog needs an Activity window; if the context doesn't unwrap
                                // to one, such as an application context, the update is skipped
                                // without any message.
                                val activity = context.findActivity() ?: return@withContext

                                AlertDialog.Builder(activity)
                                    .setTitle("Update Available")
                                    .setMessage("A new version is available. Download and install?")
                                    .setPositiveButton("Update") { _, _ ->
                                        showDownloadConfirmation(activity, apkUrl)
                                    }
                                    .setNegativeButton("Later") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .setCancelable(false)
                                    .show()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Handle errors on the Main thread
                withContext(Dispatchers.Main) {
                    // The exception type picks the text. A DNS failure gives "Server not found",
                    // while an IOException from a 500 response gives "Update check failed - HTTP
                    // error code: 500".
                    val errorMsg = when (e) {
                        is SocketTimeoutException -> "Connection timeout"
                        is UnknownHostException -> "Server not found"
                        is JSONException -> "Invalid update data"
                        else -> "Update check failed - ${e.message}"
                    }
                    Log.w("UpdateCheck", "Update check: $errorMsg", e)
                    // Failures are always logged, but a toast appears only while this app's
                    // process is in the foreground.
                    if(context.isAppForeground()) {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                        Log.d("UpdateCheck", "Update check: $errorMsg")
                    }
                }
            }
        }
    }

    // Unwraps context wrappers to find the hosting activity
    fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is android.content.ContextWrapper -> baseContext.findActivity()
        else -> null
    }

    // Extension function to check app foreground state
    fun Context.isAppForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as background.
        val runningProcesses = activityManager.runningAppProcesses ?: return false

        for (processInfo in runningProcesses) {
            // Only the process whose name equals the package name can match, so secondary
            // processes named like "package:service" never count.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && processInfo.processName == packageName
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Second confirmation step. It can't be cancelled by back or outside taps, and Download passes
     * the same URL on to the permission check.
     */
    private fun showDownloadConfirmation(activity: Activity, apkUrl: String) {
        AlertDialog.Builder(activity)
            .setTitle("Download Update")
            .setMessage("This will download the update. Continue?")
            .setPositiveButton("Download") { _, _ ->
                checkInstallPermissionAndDownload(activity, apkUrl)
            }
            .setCancelable(false)
            .show()
    }

    private fun checkInstallPermissionAndDownload(context: Context, apkUrl: String) {
        // When installs from this app aren't allowed, the flow stops here after opening the
        // settings screen. Nothing resumes after the user grants access, so they have to start the
        // update again.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                // NEW_TASK lets startActivity work even if the context given is not an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Toast.makeText(
                context,
                "Please allow permission and try again.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            downloadApk(context, apkUrl)
        }
    }

    private fun downloadApk(context: Context, apkUrl: String) {
        try {
            // Get storage directory with proper fallback
            val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: context.filesDir

            // Ensure directory exists
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }

            // Create unique file name
            val timestamp = System.currentTimeMillis()
            // The millisecond timestamp gives each attempt its own file name, so a retry doesn't
            // write into an earlier partial download.
            val apkFile = File(downloadDir, "update_$timestamp.apk")

            // Validate URL before download
            if (!android.webkit.URLUtil.isValidUrl(apkUrl)) {
                showToast(context, "Invalid download URL")
                return
            }

            val request = DownloadManager.Request(apkUrl.toUri()).apply {
                setTitle("${context.getString(R.string.app_name)} Update")
                setDescription("Downloading new version")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The completion receiver later reads, verifies and installs this same File
                // object, so the destination and the receiver must agree.
                setDestinationUri(apkFile.toUri())
                setMimeType("application/vnd.android.package-archive")
                // Metered and roaming networks are both allowed, so the download doesn't wait for
                // Wi-Fi.
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)

                // Send the app version in the User-Agent
                val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                addRequestHeader("User-Agent", "YourApp/$version")
            }

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns the id that the receiver uses to find this download's row among all
            // completion broadcasts.
            val downloadId = downloadManager.enqueue(request)

            registerDownloadReceiver(context, downloadManager, downloadId, apkFile)

        } catch (e: SecurityException) {
            showToast(context, "Storage permission denied")
            Log.e("DownloadError", "Permission error", e)
        } catch (e: IllegalArgumentException) {
            showToast(context, "Invalid download settings")
            Log.e("DownloadError", "Invalid arguments", e)
        } catch (e: Exception) {
            showToast(context, "Download failed: ${e.localizedMessage}")
            Log.e("DownloadError", "Download failed", e)
        }
    }

    private fun showToast(context: Context, message: String) {
        // Posting to the main looper lets this be called from any thread; applicationContext keeps
        // the toast from depending on an Activity's lifetime.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                context.applicationContext,
                message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun registerDownloadReceiver(
        context: Context,
        manager: DownloadManager,
        downloadId: Long,
        apkFile: File
    ) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    // use closes the cursor on every path, including an empty result when the row
                    // is already gone.
                    manager.query(query).use { cursor ->
                        if (cursor.moveToFirst()) {
                            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            // Failed, paused or other statuses fall through with no message, and
                            // the file is left as it is.
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                if (isSignedLikeInstalledApp(context, apkFile)) {
                                    installApk(context, apkFile)
                                } else {
                                    // A file that fails verification is deleted, so a rejected
                                    // archive isn't left in the download folder.
                                    apkFile.delete()
                                    showToastOnMainThread(context, "Update verification failed")
                                    Log.e("InstallError", "Downloaded APK does not match the installed app")
                                }
                            }
                        }
                    }
                    // Clean up receiver
                    try {
                        // The receiver removes itself after the first completion broadcast. The
                        // catch covers the case where it was already removed, which would
                        // otherwise throw IllegalArgumentException.
                        context.unregisterReceiver(this)
                    } catch (e: IllegalArgumentException) {
                        Log.w("UpdateCheck", "Receiver already unregistered", e)
                    }
                }
            }
        }

        // On the application context the receiver outlives an Activity that is left during the
        // download.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system or this app.
            ContextCompat.registerReceiver(
                context.applicationContext,
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }else{
            context.applicationContext.registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    // Accepts the archive only if it is this app and signed with its signing key
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(context: Context, apkFile: File): Boolean {
        // Any exception during parsing or lookup counts as a failed check, so the archive is never
        // installed on error.
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                // The archive must claim this app's package name before its certificates are
                // compared.
                if (archive.packageName != context.packageName) return false
                val info = archive.signingInfo ?: return false
                // With several signers, every signer of the archive must also be a current signer
                // of the installed app, and an empty list is rejected.
                if (info.hasMultipleSigners()) {
                    val signers = info.apkContentsSigners ?: return false
                    signers.isNotEmpty() && signers.all {
                        pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                } else {
                    // With a single signer, the history includes certificates from earlier key
                    // rotations. One match is enough, so an archive signed with a rotated key
                    // whose history includes the installed certificate is accepted.
                    val history = info.signingCertificateHistory ?: return false
                    history.any {
                        pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                }
            } else {
                // Before API 28 only the flat signature arrays are available, so both sets must be
                // equal, and a non-empty archive set is required.
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val archiveSigs = archive.signatures ?: return false
                val installedSigs = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
                    ?: return false
                archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
            }
        } catch (e: Exception) {
            Log.e("InstallError", "Signature check failed", e)
            false
        }
    }

    private fun installApk(context: Context, apkFile: File) {
        try {
            // The authority must match a FileProvider declared by this app whose paths cover
            // apkFile's folder; otherwise getUriForFile throws and the catch below reports it.
            val apkUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                apkFile
            )

            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, which it could not read
                // otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
        } catch (e: Exception) {
            showToastOnMainThread(context,"Install failed: ${e.message}")
            Log.e("InstallError", "Install failed", e)
        }
    }

    /**
     * Unlike showToast, this uses the context it is given rather than the application context;
     * here that is the receiver's context.
     */
    private fun showToastOnMainThread(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
