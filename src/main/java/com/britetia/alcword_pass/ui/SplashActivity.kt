/*
 * Routes a launch: without a nonzero "sleep" extra it forwards straight to MainActivity, otherwise
 * it shows a splash layout and closes itself after a delay.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity

import com.britetia.alcword_pass.R

import org.jetbrains.anko.doAsync

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(intent)
        val sleep = intent.getIntExtra("sleep", 0)
        doAsync {
        }

        if (sleep == 0) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            setContentView(R.layout.activity_splash)
            val handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
            // The handler uses the main thread's looper. After 2000 ms it finishes with no exit
            // animation and starts no other screen.
            handler.sendEmptyMessageDelayed(0, 2000)
        }


    }

}
