package com.example.aichatapp

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Runs in a JVM of its own (pom.xml, execution no-server): no stand-in, and only chat-server.example
 * has an address.
 */
@RunWith(RobolectricTestRunner::class)
class NoServerTest {
    @Before
    fun setUp() = Host.useMainThreadCallbacks()

    private fun reply(activity: MainActivity): String {
        val list = activity.findViewById<RecyclerView>(R.id.chatRecyclerView)
        activity.findViewById<EditText>(R.id.messageInput).setText("hi")
        activity.findViewById<View>(R.id.sendButton).performClick()
        assertTrue(Host.awaitReplies(list))
        return Host.rows(list).last().toString()
    }

    @Test
    fun chatShowsFailuresInTheReplyRow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(reply(activity).startsWith("Error: Failed to connect to chat-server.example"))

        // A chat server that answers 500.
        val keyManagers = KeyManagerFactory.getInstance("SunX509")
            .apply { init(Host.keyStore("target/tls.p12"), Host.STORE_PASSWORD.toCharArray()) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        server.createContext("/chat") { it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        try {
            assertEquals("contact admin", reply(activity))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun updateCheckWithoutTheServerSaysServerNotFound() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "Server not found" })
    }
}
