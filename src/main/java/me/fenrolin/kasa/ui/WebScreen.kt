/*
 * Shows a bundled page full screen in a WebView, and the back gesture calls the view model's
 * closeWeb. The WebView is built once in the factory, gets a bridge object named Kasa and loads
 * the page's URL from WebBundle; the empty update block leaves it untouched on recomposition.
 */
package me.fenrolin.kasa.ui

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.WebBundle

@Composable
fun WebScreen(vm: AppViewModel, page: String) {
    BackHandler { vm.closeWeb() }   // gumb nazad zatvara web prikaz
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // Only local bundle pages (file://) load here and reach the bridge; a remote link
                // opens in the browser and a remote frame is not loaded.
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        if (request.url.scheme == "file") return false
                        // runCatching keeps a failed startActivity, such as when no app handles
                        // the link, from crashing the screen; returning true then cancels the load
                        // in the WebView either way.
                        if (request.isForMainFrame) runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                        return true
                    }
                }
                // Registered before loadUrl so the bridge is in place when the first page loads.
                addJavascriptInterface(KasaBridge(vm), "Kasa")
                loadUrl(WebBundle.url(ctx, page))
            }
        },
        update = { }
    )
}
