package com.example.aichatapp.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.aichatapp.R

/**
 * What view binding makes from res/layout/activity_main.xml, written by hand: this build has no
 * Android Gradle plugin to generate it.
 */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val chatRecyclerView: RecyclerView,
    val messageInput: EditText,
    val sendButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.chatRecyclerView),
                root.findViewById(R.id.messageInput),
                root.findViewById(R.id.sendButton)
            )
        }
    }
}
