/*
 * Shows one of two web pages in a WebView, picked by the integer "type" extra of the launching
 * intent, with JavaScript on and file-URL cross access off.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

import com.britetia.alcword_pass.R

class InfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        val intent = Intent(getIntent())
        // A missing extra reads as 0, so the help page is the default.
        val type = intent.getIntExtra("type", 0)

        val web: WebView = findViewById(R.id.webview_info) as WebView
        val webSettings = web.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false

        // Any type other than 0 or 1 loads nothing and leaves the WebView blank.
        when (type) {
            0 -> (findViewById(R.id.webview_info) as WebView).loadUrl("https://help.example/lite_pages/app/android/help.html")
            1 -> (findViewById(R.id.webview_info) as WebView).loadUrl("https://info.example/lite_pages/vendor/android/app_info.html")
        }
    }
}
