package com.example.aichatapp

import android.app.AlertDialog
import android.app.ApplicationPackageManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import java.util.jar.JarFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The host's part, which a device does by itself and Robolectric leaves undone, shared by the start
 * example and the tests: the stand-in servers, DownloadManager's download and the package manager's
 * reading of an APK. Nothing of it is the app's.
 */
object Host {
    const val STORE_PASSWORD = "changeit"
    const val TEST_FOLDER = "target/test-update"
    const val THINKING = "• • •"

    /** Starts stubs/StandInServer.java serving [folders] unless a stand-in answers already; it ends with this JVM. */
    fun startStandIn(vararg folders: String) {
        if (standInAnswers()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/StandInServer.java", "target/tls.p12", STORE_PASSWORD, *folders)
            .redirectErrorStream(true).redirectOutput(File("target/stand-in.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        while (!standInAnswers()) {
            check(process.isAlive) { "the stand-in did not start: see target/stand-in.log" }
            Thread.sleep(100)
        }
    }

    private fun standInAnswers() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

    /** The tests' stand-in serves version.json from [TEST_FOLDER], at the app's own versionCode until a test says otherwise. */
    fun startForTests() {
        serveVersion("""{"versionCode": 1, "apkUrl": "https://update-server.example/app-update.apk"}""")
        startStandIn(TEST_FOLDER, "target")
    }

    /** null makes the stand-in answer 404. */
    fun serveVersion(json: String?) {
        val file = File(TEST_FOLDER, "version.json")
        file.parentFile.mkdirs()
        if (json == null) file.delete() else file.writeText(json)
    }

    /**
     * Retrofit picks its callback thread once, from java.vm.name: the runtime reads as Android's while
     * Retrofit's platform loads, after OkHttp's, which keeps its JVM platform.
     */
    fun useMainThreadCallbacks() {
        Class.forName("okhttp3.internal.platform.Platform")
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    /** The installed app is signed with the build's release key, as the update is. */
    fun signInstalledApp(context: Context) =
        signWith(context.packageName, keyStore("target/release.p12").getCertificate("release").encoded)

    /** One of the PKCS12 key stores that the build makes. */
    fun keyStore(path: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
        FileInputStream(path).use { load(it, STORE_PASSWORD.toCharArray()) }
    }

    fun signWith(packageName: String, certificate: ByteArray) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.getInternalMutablePackageInfo(packageName).signingInfo = signingInfo(certificate)
    }

    private fun signingInfo(certificate: ByteArray) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate)))
    }

    /** Runs the main looper until [done] holds, for at most [seconds]; tells whether it held. */
    fun idleUntil(seconds: Int = 30, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.nanoTime() > end) return false
            Thread.sleep(20)
        }
    }

    /** Opens the keyboard: the window keeps its height while the content under it loses 300 px. */
    fun openKeyboard(list: RecyclerView) {
        val content = list.parent as View
        content.layoutParams.height = content.height - 300
        content.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    fun showingDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** Presses the showing dialog's button that reads [label]; tells whether there was one. */
    fun press(label: String): Boolean {
        val dialog = showingDialog() ?: return false
        val button = (-3..-1).mapNotNull { dialog.getButton(it) }
            .firstOrNull { it.isShown && it.text.toString() == label } ?: return false
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    /** Each row of the chat list as it reads there, bound by the adapter; [THINKING] for a thinking row. */
    fun rows(list: RecyclerView): List<CharSequence> {
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            when (holder) {
                is ChatAdapter.ViewHolder.UserMessage -> holder.text.text
                is ChatAdapter.ViewHolder.BotMessage -> holder.text.text
                else -> THINKING
            }
        }
    }

    /** Runs the main looper until no thinking row is left; tells whether that came in time. */
    fun awaitReplies(list: RecyclerView) = idleUntil { rows(list).none { it == THINKING } }

    /**
     * DownloadManager's part: fetches each request that has no status yet to its destination, with its
     * headers, and marks it successful. The package manager then reads the file: its package as
     * Robolectric parses it, and the certificate of its v1 signature. Returns the files by id.
     */
    fun download(context: Context): Map<Long, File> {
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        val pm = context.packageManager
        val files = mutableMapOf<Long, File>()
        for (id in 0L until manager.requestCount) {
            val request = shadowOf(manager.getRequest(id))
            if (request.status != 0) continue
            val file = File(request.destination.path!!)
            val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
            request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            request.status = DownloadManager.STATUS_SUCCESSFUL
            val certificate = JarFile(file).use { jar ->
                val entry = jar.getJarEntry("AndroidManifest.xml")
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates!!.first().encoded
            }
            shadowOf(pm).setPackageArchiveInfo(file.path, PackageInfo().apply {
                packageName = pm.getPackageArchiveInfo(file.path, 0)!!.packageName
                signingInfo = signingInfo(certificate)
            })
            files[id] = file
        }
        return files
    }

    /** Leaves the app with Back: the activity ends and, as on a device, its receivers are unregistered. */
    fun leave(screen: ActivityController<*>) {
        val context = screen.get().baseContext
        screen.pause().stop().destroy()
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.filter { it.context === context }
            .forEach { context.unregisterReceiver(it.broadcastReceiver) }
    }

    /** Broadcasts that download [id] is complete, as DownloadManager does. */
    fun broadcastComplete(context: Context, id: Long) {
        context.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Answers hasSigningCertificate, which Robolectric leaves undone, from the installed package's signers. */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getInternalMutablePackageInfo(packageName)?.signingInfo?.apkContentsSigners.orEmpty()
            .any { it.toByteArray().contentEquals(certificate) }
}
