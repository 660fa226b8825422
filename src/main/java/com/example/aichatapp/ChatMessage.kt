/*
 * One chat row; isUser and isThinking choose how ChatAdapter draws it.
 */
package com.example.aichatapp

data class ChatMessage(
    val message: String,
    val isUser: Boolean,
    val isThinking: Boolean = false
)
