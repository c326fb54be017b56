package me.fenrolin.kasa.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import me.fenrolin.kasa.AppViewModel

/**
 * JavaScript most editora napomene. Web šalje samo HTML; odluku donosi [AppViewModel].
 * Pozivi dolaze s WebView threada, pa se uvijek šalju na glavnu nit.
 */
internal class NapomenaBridge(private val vm: AppViewModel) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun save(html: String) { main.post { vm.applyNapomenaHtml(html) } }

    @JavascriptInterface
    fun cancel() { main.post { vm.closeNapomenaEditor() } }
}
