package com.belrerix.atomssbrowser

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
//  It is used to load the animation for logo
        val animation = AnimationUtils.loadAnimation(this,R.anim.inter)
        // The same loaded animation object drives both the logo image and the text view.
        findViewById<ImageView>(R.id.images).startAnimation(animation)
        findViewById<TextView>(R.id.text).startAnimation(animation)

        val intent = Intent(this@MainActivity, Welcome::class.java)

//  Handler is used to change activity from MainActivity to Welcome Activity after a delay
        // Welcome is started after 2000 ms, and finish() removes this splash screen from the back
        // stack so pressing back there leaves the app instead of returning here.
        handler.postDelayed({
            startActivity(intent)
            finish()
        }, 2000)
    }

//  Leaving the splash screen before the delay cancels the pending hand-over to Welcome
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
