/*
 * Loads the URL from the "WEB_URL" extra into a full-screen WebView with JavaScript and DOM
 * storage enabled and media allowed to play without a gesture. A later intent to the running
 * screen loads its URL into the same view.
 */
package com.telvovia.castreceiver.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** Shows the web page in the String extra "WEB_URL" full screen (presentations, shared pages). */
class WebCastActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // A plain WebViewClient keeps link navigation inside this view instead of handing it
            // to another app.
            webViewClient = WebViewClient()
        }
        setContentView(webView)
        load(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        load(intent)
    }

    private fun load(intent: Intent) {
        // Without the extra nothing loads, and the view keeps whatever page it had.
        intent.getStringExtra("WEB_URL")?.let { webView.loadUrl(it) }
    }
}
