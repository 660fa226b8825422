/*
 * Runs the chat screen: it reads the app's version code for an update check, then wires up the
 * list, the send button and a keyboard listener. Sending appends the user's message and a thinking
 * placeholder, remembers the placeholder's index and posts the text to the server. The reply or
 * the error text later replaces that same row, and the list then scrolls to the bottom.
 */
package com.example.aichatapp

import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.aichatapp.databinding.ActivityMainBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var chatAdapter: ChatAdapter
    private var isKeyboardShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Get current version code
        val currentVersionCode = try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // API 28 and later expose the 64-bit longVersionCode; older versions only have the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("UpdateChecker", "Failed to get current version code: ${e.message}")
            1L // Fallback to 1 if version fetch fails
        }

        // Check for updates
        UpdateChecker.checkForUpdate(this, currentVersionCode)

        setupChatRecyclerView()
        setupSendButton()
        setupKeyboardListener()
    }

    private fun setupChatRecyclerView() {
        chatAdapter = ChatAdapter()
        binding.chatRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@MainActivity).apply {
                // stackFromEnd anchors rows to the bottom, so a short chat sits just above the
                // input.
                stackFromEnd = true
            }
            adapter = chatAdapter
            // With no item animator, replacing the placeholder through updateMessage swaps the
            // content at once instead of crossfading.
            itemAnimator = null
        }
    }

    private fun setupSendButton() {
        binding.sendButton.setOnClickListener {
            val messageText = binding.messageInput.text.toString().trim()
            if (messageText.isNotEmpty()) {
                val userMessage = ChatMessage(messageText, true, false)
                chatAdapter.addMessage(userMessage)
                binding.messageInput.text.clear()

                // The returned index is kept so the reply can overwrite this placeholder row
                // later.
                val thinkingIndex = chatAdapter.addMessage(ChatMessage("", false, true))
                binding.chatRecyclerView.smoothScrollToPosition(chatAdapter.itemCount - 1)
                sendToServer(messageText, thinkingIndex)
            }
        }
    }

    private fun setupKeyboardListener() {
        binding.root.viewTreeObserver.addOnGlobalLayoutListener {
            // The content root shrinks when the soft keyboard opens; e.g. a 2400 px window with a
            // 1500 px root gives 900 > 200, which counts as the keyboard showing.
            val heightDiff = binding.root.rootView.height - binding.root.height
            val isKeyboardNowShowing = heightDiff > 200
            // Acts only when the state changes, and scrolls only when the keyboard appears, after
            // 100 ms so the resized list has been laid out.
            if (isKeyboardNowShowing != isKeyboardShowing) {
                isKeyboardShowing = isKeyboardNowShowing
                if (isKeyboardShowing) {
                    binding.chatRecyclerView.postDelayed({
                        if (chatAdapter.itemCount > 0) {
                            binding.chatRecyclerView.smoothScrollToPosition(chatAdapter.itemCount - 1)
                        }
                    }, 100)
                }
            }
        }
    }

    private fun sendToServer(message: String, thinkingIndex: Int) {
        val request = ChatRequest(message = message)
        val call = RetrofitClient.instance.sendMessage(request)
        call.enqueue(object : Callback<ChatResponse> {
            // Retrofit delivers these callbacks on the Android main thread, so the adapter can be
            // updated directly here.
            override fun onResponse(call: Call<ChatResponse>, response: Response<ChatResponse>) {
                // A null body, as with an error status, shows the fixed text "contact admin"
                // instead.
                val body = response.body()?.response ?: "contact admin"
                chatAdapter.updateMessage(thinkingIndex, ChatMessage(body, false, false))
                Log.d("APIResponse", body)
                safeScrollToBottom()
            }

            override fun onFailure(call: Call<ChatResponse>, t: Throwable) {
                chatAdapter.updateMessage(thinkingIndex, ChatMessage("Error: ${t.message}", false, false))
                Log.e("APIError", "Failed to send message: ${t.message}")
                safeScrollToBottom()
            }
        })
    }

    private fun safeScrollToBottom() {
        if (chatAdapter.itemCount > 0) {
            try {
                // Posting delays the scroll until the changed row has been laid out.
                binding.chatRecyclerView.post {
                    binding.chatRecyclerView.smoothScrollToPosition(chatAdapter.itemCount - 1)
                }
            } catch (e: Exception) {
                Log.e("ScrollError", "Failed to scroll: ${e.message}")
            }
        }
    }
}
