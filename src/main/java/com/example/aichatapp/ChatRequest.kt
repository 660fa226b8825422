package com.example.aichatapp

/**
 * Gson sends this as {"message": …}, the key named exactly like the property.
 */
data class ChatRequest(
    val message: String
)
