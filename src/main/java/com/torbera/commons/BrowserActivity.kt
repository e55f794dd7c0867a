/*
 * Loads the address typed in the text field into a JavaScript-enabled WebView. When a page starts
 * a download, it saves nothing: it returns the download's address, a guessed file name and the
 * reported length as the activity result, then closes.
 */
package com.torbera.commons

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

/**
 * A browser: the first download that a page starts is handed back as the result (its address,
 * file name and size) instead of being saved.
 */
class BrowserActivity : MyActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links loading inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.setDownloadListener { url, _, contentDisposition, mimeType, contentLength ->
            setResult(
                RESULT_OK,
                Intent().putExtra(URL, url)
                    .putExtra(NAME, URLUtil.guessFileName(url, contentDisposition, mimeType))
                    .putExtra(SIZE, contentLength)
            )
            // Closing right after setResult means only the first download a page starts is
            // returned.
            finish()
        }
        findViewById<EditText>(R.id.address).setOnEditorActionListener { view, _, _ ->
            webView.loadUrl(URLUtil.guessUrl(view.text.toString()))
            true
        }
    }

    companion object {
        /**
         * DialogUtils.pickDownload reads these keys back from the result intent.
         */
        const val URL = "url"
        const val NAME = "name"
        const val SIZE = "size"
    }
}
