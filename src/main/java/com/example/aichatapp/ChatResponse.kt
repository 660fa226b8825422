/*
 * Server reply decoded by Gson; its response text replaces the placeholder row.
 */
package com.example.aichatapp

data class ChatResponse(
    val response: String,
    val intent: Int
)
