package me.fenrolin.kasa.ui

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
    // Back always closes the whole web view through the view model and never steps through WebView
    // history.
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
                webViewClient = WebViewClient()
                // Page scripts reach KasaBridge as the global object "Kasa". It is registered
                // before loadUrl so it exists on the first page.
                addJavascriptInterface(KasaBridge(vm), "Kasa")
                // Loading happens only in the factory, and update is empty, so a later change to
                // page does not reload the same WebView.
                loadUrl(WebBundle.url(ctx, page))
            }
        },
        update = { }
    )
}
