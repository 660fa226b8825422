package com.example.aichatapp

import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before
    fun setUp() {
        Host.startForTests()
        Host.useMainThreadCallbacks()
    }

    @Test
    fun sendShowsTheUserRowThenTheRenderedReply() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.messageInput)
        val list = activity.findViewById<RecyclerView>(R.id.chatRecyclerView)

        input.setText("  hello <i>there</i> ")
        activity.findViewById<View>(R.id.sendButton).performClick()
        assertEquals("", input.text.toString())
        assertEquals(listOf("hello <i>there</i>", Host.THINKING), Host.rows(list).map { it.toString() })

        assertTrue(Host.awaitReplies(list))
        val reply = Host.rows(list)[1]
        assertEquals("You said: hello <i>there</i>", reply.toString())
        val bold = (reply as Spanned).getSpans(0, reply.length, StyleSpan::class.java)
        assertEquals(listOf(Typeface.BOLD), bold.map { it.style })

        input.setText("   ")
        activity.findViewById<View>(R.id.sendButton).performClick()
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun adapterKeepsIndexesAndViewTypes() {
        val adapter = ChatAdapter()
        assertEquals(0, adapter.addMessage(ChatMessage("mine", isUser = true, isThinking = true)))
        assertEquals(1, adapter.addMessage(ChatMessage("", isUser = false, isThinking = true)))
        assertEquals(2, adapter.addMessage(ChatMessage("reply", isUser = false)))
        assertEquals(
            listOf(R.layout.item_user_message, R.layout.item_thinking, R.layout.item_bot_message),
            (0..2).map(adapter::getItemViewType)
        )

        adapter.updateMessage(1, ChatMessage("done", isUser = false))
        adapter.updateMessage(3, ChatMessage("stale", isUser = false))
        adapter.updateMessage(-1, ChatMessage("stale", isUser = false))
        assertEquals(3, adapter.itemCount)
        assertEquals(R.layout.item_bot_message, adapter.getItemViewType(1))
    }

    @Test
    fun openingTheKeyboardScrollsToTheLastRow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.chatRecyclerView)
        val adapter = list.adapter as ChatAdapter
        repeat(30) { adapter.addMessage(ChatMessage("row $it", isUser = it % 2 == 0)) }
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val layout = list.layoutManager as LinearLayoutManager
        assertTrue(layout.findLastVisibleItemPosition() < 29)

        Host.openKeyboard(list)
        assertEquals(29, layout.findLastVisibleItemPosition())
    }
}
