/*
 * Shows a workspace page full screen by hosting an Android WebView in Compose; the page is the
 * config's url after AppSettings.serverUrl.
 */
package com.taldemex.cabinet

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** A workspace web page that MainActivity can show full screen. */
data class WorkspaceCodeWebConfig(val url: String)

@Composable
fun WorkspaceCodeWebApp(config: WorkspaceCodeWebConfig) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webViewClient = WebViewClient()
                loadUrl(AppSettings.serverUrl(config.url))
            }
        },
    )
}
