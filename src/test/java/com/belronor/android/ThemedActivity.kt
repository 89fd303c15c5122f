package com.belronor.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric

/** A test host with a Material theme, as the app's sheets and dialogs need one. */
class ThemedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }

    companion object {
        fun start(): ThemedActivity = Robolectric.buildActivity(ThemedActivity::class.java).setup().get()
    }
}
