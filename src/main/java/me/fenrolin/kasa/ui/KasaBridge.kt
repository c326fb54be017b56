package me.fenrolin.kasa.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import me.fenrolin.kasa.AppViewModel
import org.json.JSONException

/**
 * WebView: uski `kasa`-kanal prema native kodu. Samo `getContext()`, `getLocalReceipts()`,
 * `close()` i `testPrint()` zovu native stack; UI pozivi se šalju na glavnu nit.
 */
class KasaBridge(private val vm: AppViewModel) {
    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs on the WebView thread, not on main, so contextJson must be safe to call off the main
     * thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getContext(): String = vm.contextJson()

    @JavascriptInterface
    fun getLocalReceipts(): String = vm.localReceiptsJson()

    // Zatvara web prikaz.
    @JavascriptInterface
    fun close() { main.post { vm.closeWeb() } }

    @JavascriptInterface
    fun testPrint() { main.post { vm.testPrint() } }
}
