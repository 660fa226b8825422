package com.example.aichatapp

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun setUp() {
        Host.startForTests()
        Host.signInstalledApp(app)
    }

    private fun launch(versionCode: Int?, apkUrl: String = "https://update-server.example/app-update.apk"): MainActivity {
        Host.serveVersion(versionCode?.let { """{"versionCode": $it, "apkUrl": "$apkUrl"}""" })
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return screen.get()
    }

    private fun toast(text: String) = Host.idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Update, then Download, with the install permission as given. */
    private fun startDownload(permitted: Boolean): MainActivity {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(permitted)
        val activity = launch(2)
        assertTrue(Host.idleUntil { Host.press("Update") })
        assertEquals("Download Update", shadowOf(Host.showingDialog()).title)
        assertTrue(Host.press("Download"))
        return activity
    }

    @Test
    fun onlyAHigherVersionOffersTheUpdate() {
        launch(1)
        assertFalse(Host.idleUntil(3) { Host.showingDialog() != null })
        launch(2)
        assertTrue(Host.idleUntil { Host.showingDialog() != null })
        assertEquals("Update Available", shadowOf(Host.showingDialog()).title)
    }

    @Test
    fun laterOnlyClosesTheDialog() {
        launch(2)
        assertTrue(Host.idleUntil { Host.showingDialog() != null })
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertTrue(Host.press("Later"))
        } finally {
            System.setSecurityManager(null)
        }
        assertNull(Host.showingDialog())
    }

    @Test
    fun downloadNeedsTheInstallPermission() {
        startDownload(permitted = false)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.example.aichatapp"), settings.data)
        assertTrue(toast("Please allow permission and try again."))
        assertEquals(0, downloads.requestCount)

        startDownload(permitted = true)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("AI Chat Update", request.title)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertEquals(listOf("User-Agent" to "YourApp/1.0"), request.requestHeaders.map { it.first to it.second })
        val destination = File(request.destination.path!!)
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), destination.parentFile)
        assertTrue(destination.name.matches(Regex("update_\\d+\\.apk")))
    }

    @Test
    fun aVerifiedDownloadIsInstalled() {
        val activity = startDownload(permitted = true)
        val (id, file) = Host.download(app).entries.single()
        Host.broadcastComplete(activity, id)

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.example.aichatapp.provider/downloads/${file.name}", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(file.exists())

        // Also when the user has left the app before the download completes.
        startDownload(permitted = true)
        Host.leave(screen)
        val (leftId, leftFile) = Host.download(app).entries.single()
        Host.broadcastComplete(app, leftId)
        assertEquals("content://com.example.aichatapp.provider/downloads/${leftFile.name}", shadowOf(app).nextStartedActivity?.data.toString())
    }

    @Test
    fun anUnverifiedDownloadIsDeleted() {
        // Signed with another key than the installed app.
        Host.signWith(app.packageName, "another key".toByteArray())
        var activity = startDownload(permitted = true)
        var (id, file) = Host.download(app).entries.single()
        Host.broadcastComplete(activity, id)
        assertFalse(file.exists())
        assertTrue(toast("Update verification failed"))

        // Another package, signed with the same key.
        Host.signInstalledApp(app)
        activity = startDownload(permitted = true)
        Host.download(app).entries.single().let { id = it.key; file = it.value }
        val signed = app.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)!!
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, PackageInfo().apply {
            packageName = "com.example.other"
            signingInfo = signed.signingInfo
        })
        Host.broadcastComplete(activity, id)
        assertFalse(file.exists())
        assertNull(shadowOf(app).nextStartedActivity)

        // A download that did not succeed is left alone.
        activity = startDownload(permitted = true)
        shadowOf(downloads.getRequest(2)).status = DownloadManager.STATUS_FAILED
        ShadowToast.reset()
        Host.broadcastComplete(activity, 2)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun checkFailuresAreReported() {
        Host.serveVersion("""{"apkUrl": "https://update-server.example/app-update.apk"}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(toast("Invalid update data"))
        launch(null)
        assertTrue(toast("Update check failed - HTTP error code: 404"))
        launch(2, apkUrl = "not a url")
        assertTrue(toast("Update check failed - Invalid APK URL"))
    }
}
