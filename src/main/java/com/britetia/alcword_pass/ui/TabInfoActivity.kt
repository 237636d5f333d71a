/*
 * Shows a help or info page in a WebView chosen by the type extra. Type 0 loads a help page and
 * lets a bottom navigation switch between two help pages; type 1 loads an info page with the
 * navigation hidden. Before any page loads, onCreate parses the bundled X.509 certificates into
 * certificates. The WebViewClient's SSL error callback continues a load only when the server's
 * certificate equals one of them, and cancels otherwise.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import com.britetia.alcword_pass.R

import java.io.BufferedInputStream
import java.io.IOException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays

class TabInfoActivity : AppCompatActivity() {
    /**
     * Raw resource ids of the bundled certificates, parsed once per onCreate by
     * loadSSLCertificates.
     */
    private val CERTIFICATES = intArrayOf(R.raw.english_pass, R.raw.one_pass)

    /**
     * Filled by loadSSLCertificates before the WebView client is installed and read by
     * onReceivedSslError; resources that fail to parse leave no entry.
     */
    private val certificates: MutableList<SslCertificate> = mutableListOf()

    /**
     * Each known item loads its page into the same WebView; returning true marks the item
     * selected, while false for any other item leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_10help -> {
                    findViewById<WebView>(R.id.webview_tab_info).loadUrl("http://wordbook.example/lite_pages/alc/alcword_android/katsuyou/katsuyou_android.html")
                    return true
                }
                R.id.navigation_help -> {
                    findViewById<WebView>(R.id.webview_tab_info).loadUrl("http://wordbook.example/lite_pages/alc/alcword_android/help.html")
                    return true
                }
                else -> {
                    return false
                }
            }
        }
    }

    /**
     * Parses each resource with one X.509 factory; a file that is not an X509Certificate or cannot
     * be read is logged and skipped, so the others still load. Streams are closed in finally even
     * when parsing fails, and if the factory itself cannot be created the list stays empty.
     */
    private fun loadSSLCertificates() {
        try {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            for (certResId in CERTIFICATES) {
                val rawStream = resources.openRawResource(certResId)
                val inputStream = BufferedInputStream(rawStream)
                try {
                    val certificate = certificateFactory.generateCertificate(inputStream)
                    if (certificate is X509Certificate) {
                        val sslCertificate = SslCertificate(certificate)
                        certificates.add(sslCertificate)
                    } else {
                        Log.w("SSLErrorHandler", "Wrong Certificate format: " + certResId)
                    }
                } catch (e: CertificateException) {
                    Log.w("SSLErrorHandler", "Cannot read certificate: " + certResId)
                } finally {
                    try {
                        inputStream.close()
                        rawStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: CertificateException) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_info)

        //getintentでtypeを取得する
        val intent = Intent(intent)
        // 0 and 1 select the page below; any other value loads nothing.
        val type = intent.getIntExtra("type", 0)

        // Script is on, while pages loaded from file URLs may not reach other files or other
        // origins.
        findViewById<WebView>(R.id.webview_tab_info).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview_tab_info).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview_tab_info).settings.allowFileAccessFromFileURLs = false

        // Loaded before the client is set, so the list is complete when the first SSL error can
        // arrive.
        loadSSLCertificates()
        findViewById<WebView>(R.id.webview_tab_info).webViewClient = object : WebViewClient() {
            // Compares in two stages: toString of the server certificate against each bundled one
            // as a first filter, then every key of the bundled certificate's saveState bundle
            // against the server's bundle. Byte arrays are compared by content with Arrays.equals,
            // since array equality would only compare identity.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError) {
                val certificate = error.getCertificate()
                val bundle = SslCertificate.saveState(certificate)
                // Proceed only if the server certificate matches one of the bundled certificates
                for (bundledCertificate in certificates) {
                    if (TextUtils.equals(certificate.toString(), bundledCertificate.toString())) {
                        val bundledState = SslCertificate.saveState(bundledCertificate)
                        var equalBundles = true
                        for (key in bundledState.keySet()) {
                            val value = bundle.get(key)
                            val bundledValue = bundledState.get(key)
                            if (value is ByteArray) {
                                if (bundledValue !is ByteArray) {
                                    equalBundles = false
                                    break
                                }
                                if (!Arrays.equals(value, bundledValue)) {
                                    equalBundles = false
                                    break
                                }
                            } else {
                                if (value != null && value != bundledValue) {
                                    equalBundles = false
                                    break
                                }
                            }
                        }

                        // The first full match continues the load; if none matches, the handler
                        // cancels and the primary error is logged.
                        if (equalBundles) {
                            handler.proceed()
                            return
                        }
                    }
                }
                handler.cancel()
                Log.w("SSLErrorHandler", "SSL Error " + error.getPrimaryError())
            }
        }

        // Only type 0 gets the navigation listener; type 1 hides the navigation bar entirely.
        when (type) {
            0 -> {
                findViewById<WebView>(R.id.webview_tab_info).loadUrl("https://wordbook.example/lite_pages/alc/alcword_android/help.html")
                findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
            }
            1 -> {
                findViewById<WebView>(R.id.webview_tab_info).loadUrl("http://appmaker.example/lite_pages/britetia/android/app_info.html")
                val navigation = findViewById<BottomNavigationView>(R.id.navigation)
                navigation.visibility = View.GONE
            }
        }
    }
}
