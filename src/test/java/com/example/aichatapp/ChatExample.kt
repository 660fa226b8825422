package com.example.aichatapp

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: MainActivity on Robolectric, the device, with the host's part done from standard input.
 * Each line is typed into the message field and sent, but a line that names a button of the showing
 * dialog presses it, "/keyboard" scrolls the chat to its top and opens the keyboard, and
 * "/allow-install" turns on the install permission and starts the app again.
 * After each step the screen is printed. Run by main, not by surefire.
 */
@RunWith(RobolectricTestRunner::class)
class ChatExample {
    private var toastsShown = 0
    private var dialogShown: Any? = null

    @Test
    fun run() {
        Host.startStandIn("stubs", "target")
        Host.useMainThreadCallbacks()
        val app = RuntimeEnvironment.getApplication()
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.signInstalledApp(app)
        // The update check reports only an update or a failure: give it a moment to do so.
        Host.idleUntil(3) { Host.showingDialog() != null || ShadowToast.shownToastCount() > 0 }
        printScreen(controller.get())
        for (line in generateSequence(::readLine)) {
            println("> $line")
            when {
                Host.press(line.trim()) -> {}
                line.trim() == "/keyboard" -> {
                    val list = controller.get().findViewById<RecyclerView>(R.id.chatRecyclerView)
                    list.scrollToPosition(0)
                    Host.openKeyboard(list)
                    val shown = list.layoutManager as LinearLayoutManager
                    println("  [keyboard] open; rows ${shown.findFirstVisibleItemPosition() + 1} to ${shown.findLastVisibleItemPosition() + 1} of ${shown.itemCount} shown")
                }
                line.trim() == "/allow-install" -> {
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    controller = controller.recreate()
                    Host.idleUntil(3) { Host.showingDialog() != null }
                }
                else -> {
                    val activity = controller.get()
                    activity.findViewById<EditText>(R.id.messageInput).setText(line)
                    activity.findViewById<View>(R.id.sendButton).performClick()
                }
            }
            val list = controller.get().findViewById<RecyclerView>(R.id.chatRecyclerView)
            Host.awaitReplies(list)
            for ((id, _) in Host.download(app)) Host.broadcastComplete(controller.get(), id)
            printScreen(controller.get())
        }
    }

    /** Bold text shows between ** marks. */
    private fun marked(text: CharSequence): String {
        if (text !is Spanned) return text.toString()
        val out = StringBuilder(text)
        text.getSpans(0, text.length, StyleSpan::class.java).filter { it.style == Typeface.BOLD }
            .sortedByDescending { text.getSpanStart(it) }
            .forEach { out.insert(text.getSpanEnd(it), "**").insert(text.getSpanStart(it), "**") }
        return out.toString()
    }

    private fun printScreen(activity: MainActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.chatRecyclerView)
        val adapter = list.adapter!!
        Host.rows(list).forEachIndexed { position, text ->
            val who = if (adapter.getItemViewType(position) == R.layout.item_user_message) "you" else "bot"
            println("  $who: ${marked(text)}")
        }
        if (ShadowToast.shownToastCount() > toastsShown) println("  [toast] ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = ShadowToast.shownToastCount()
        val dialog = Host.showingDialog()
        if (dialog != null && dialog !== dialogShown) {
            val shadow = shadowOf(dialog)
            println("  [dialog] ${shadow.title}: ${shadow.message}")
        }
        dialogShown = dialog
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            println("  [started] ${intent.action} data=${intent.data} type=${intent.type} flags=0x${Integer.toHexString(intent.flags)}")
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(ChatExample::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
