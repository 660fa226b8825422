/*
 * Builds the ChatApi lazily on first access to instance and reuses it after that. The OkHttp
 * client allows 60 s to connect and 180 s each for reads and writes, and Gson converts request and
 * response bodies.
 */
package com.example.aichatapp

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://chat-server.example"

    val instance: ChatApi by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        retrofit.create(ChatApi::class.java)
    }
}
