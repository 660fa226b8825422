/*
 * Shows the chat in a RecyclerView with three kinds of rows: the user's text, the bot's text
 * rendered from HTML, and an animated three-dot placeholder. getItemViewType picks a layout from
 * each message's flags, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * fills it. A caller adds rows with addMessage, keeps the index it returns, and later swaps that
 * row's content through updateMessage.
 */
package com.example.aichatapp

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Adapter positions are indices into this list; rows are only appended or replaced, so an
     * index returned by addMessage keeps pointing at its row.
     */
    private val messages = mutableListOf<ChatMessage>()

    sealed class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        class BotMessage(view: View) : ViewHolder(view) {
            val text: TextView = view.findViewById(R.id.botMessageText)
        }

        class UserMessage(view: View) : ViewHolder(view) {
            val text: TextView = view.findViewById(R.id.userMessageText)
        }

        class Thinking(view: View) : ViewHolder(view) {
            val dot1: View = view.findViewById(R.id.dot1)
            val dot2: View = view.findViewById(R.id.dot2)
            val dot3: View = view.findViewById(R.id.dot3)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view type is the layout id from getItemViewType; any other value falls back to the
        // bot layout.
        return when (viewType) {
            R.layout.item_user_message -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user_message, parent, false)
                ViewHolder.UserMessage(v)
            }
            R.layout.item_thinking -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_thinking, parent, false)
                ViewHolder.Thinking(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bot_message, parent, false)
                ViewHolder.BotMessage(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolder.UserMessage -> holder.text.text = messages[position].message
            is ViewHolder.BotMessage -> {
                // User text is shown as-is, but bot text is parsed as compact HTML, so tags from
                // the server become styled spans.
                val html = messages[position].message
                holder.text.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
            }
            is ViewHolder.Thinking -> {
                startDotAnimation(holder)
            }
        }
    }

    /**
     * Each dot fades to 0.3 alpha over 600 ms and back over 600 ms, once per bind; dot2 starts 200
     * ms later and dot3 400 ms later, so the wave ends at 400 + 1200 = 1600 ms.
     */
    private fun startDotAnimation(holder: ViewHolder.Thinking) {
        holder.dot1.animate().alpha(0.3f).setDuration(600).withEndAction {
            holder.dot1.animate().alpha(1f).setDuration(600).start()
        }.start()
        holder.dot2.postDelayed({
            holder.dot2.animate().alpha(0.3f).setDuration(600).withEndAction {
                holder.dot2.animate().alpha(1f).setDuration(600).start()
            }.start()
        }, 200)
        holder.dot3.postDelayed({
            holder.dot3.animate().alpha(0.3f).setDuration(600).withEndAction {
                holder.dot3.animate().alpha(1f).setDuration(600).start()
            }.start()
        }, 400)
    }

    override fun getItemCount(): Int = messages.size

    override fun getItemViewType(position: Int): Int {
        return when {
            // isUser is checked first, so a message with both flags set shows as a user row.
            messages[position].isUser -> R.layout.item_user_message
            messages[position].isThinking -> R.layout.item_thinking
            else -> R.layout.item_bot_message
        }
    }

    /**
     * Returns the new row's position, e.g. 3 when three messages were already present.
     */
    fun addMessage(message: ChatMessage): Int {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
        return messages.size - 1
    }

    fun updateMessage(position: Int, message: ChatMessage) {
        // Out-of-range positions are ignored rather than throwing.
        if (position >= 0 && position < messages.size) {
            messages[position] = message
            notifyItemChanged(position)
        }
    }
}
