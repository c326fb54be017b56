/*
 * Covers the options menu and the settings reached after the lock screen: operator switch, data
 * sync, display and entry settings, test printing, web module update, the web bridge and device
 * logout. Each test starts from posBehindLock(stub) in @Before. It reaches a screen either through
 * option(), which opens the menu and scrolls to an entry, or by setting a show flag on the view
 * model directly. Assertions read back view-model fields, Prefs on the app context and what the
 * stub received.
 */
package me.fenrolin.kasa

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import java.io.File
import kotlinx.coroutines.runBlocking
import me.fenrolin.kasa.data.Prefs
import me.fenrolin.kasa.data.WebBundle
import me.fenrolin.kasa.stub.JpdPrinterStub
import me.fenrolin.kasa.ui.KasaBridge
import me.fenrolin.kasa.ui.ThemeMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opcije i podešavanja iza licence: meni, operater, podaci, podešavanja, štampač, ažuriranje, web, odjava. */
@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    private val backend = BackendRule()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private lateinit var vm: AppViewModel
    private val stub get() = backend.stub
    private val boot get() = (vm.state as UiState.Ready).data

    @Before
    fun pos() {
        vm = compose.posBehindLock(stub)
    }

    /**
     * Scrolls before clicking so that entries outside the visible part of the menu can still be
     * reached.
     */
    private fun option(label: String) {
        compose.onNodeWithText("Opcije").performClick()
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    @Test
    fun optionsMenuListsEveryEntry() {
        compose.onNodeWithText("Opcije").performClick()
        for (e in listOf("Početak dana", "Kraj dana", "Izvještaji", "Izdati računi", "Fakture (pregled)", "Kontrola ENU",
                "Administracija kupaca", "Uređivanje kataloga", "Avans", "Email podešavanja", "Sinhronizuj račune",
                "Sinhronizuj podatke", "Promijeni operatera", "Promijeni objekat", "Odjava uređaja / reset", "Podešavanja")) {
            // Sixteen entries are checked, and each is scrolled into view before the existence
            // check.
            compose.onNodeWithText(e).performScrollTo().assertExists()
        }
    }

    @Test
    fun operatorChangeAsksForThePin() {
        option("Promijeni operatera")
        compose.onNodeWithText("Marko Marić").performClick()
        // After Marko Marić is picked, the wrong PIN is refused and the right one switches
        // operatorId to 2.
        assertFalse(vm.verifyOperatorPin("0000"))
        assertTrue(vm.verifyOperatorPin("1234"))
        assertEquals(2, vm.operatorId)
    }

    @Test
    fun syncDataReloadsTheBootstrap() {
        // The kupac is created straight through the API, so only a reload of the bootstrap data
        // can make it appear in boot.kupci.
        runBlocking { vm.api.createKupac(vm.prefs.token!!, "Kupac Tri", "03099999", "", "", "MNE") }
        option("Sinhronizuj podatke")
        idleUntil { boot.kupci.any { it.naziv == "Kupac Tri" } }
    }

    @Test
    fun settingsAreAppliedStoredAndSent() {
        option("Podešavanja")
        compose.onNodeWithText("Tamna").performClick()
        compose.onNodeWithText("125%").performClick()
        compose.onNodeWithText("Šifra/barkod (skener)").performScrollTo().performClick()
        compose.onNodeWithText("Zatvori").performClick()
        compose.onNode(hasSetTextAction() and hasText("Šifra/barkod (skener)")).assertExists()
        // The settings are pushed to the stub, which stores "scanner" and 1.25 for the 125%
        // choice.
        idleUntil { stub.settingsJson.optString("entry_mode") == "scanner" && stub.settingsJson.optDouble("ui_scale") == 1.25 }
        assertEquals(ThemeMode.DARK to 1.25f, vm.themeMode to vm.uiScale)
        // Prefs keeps the theme as an int, with Tamna stored as 1, while the view model exposes
        // ThemeMode.DARK. The same 1 is what the stub receives.
        assertEquals(1 to 1.25f, Prefs(app).themeMode to Prefs(app).uiScale)
        assertEquals(1, stub.settingsJson.getInt("theme_mode"))
    }

    @Test
    fun testPrintReachesTheBuiltInPrinterOrThePreview() {
        val jpd = JpdPrinterStub().register(app)
        vm.showPrinter = true
        // Before a printer is chosen, the test print shows up in the on-screen preview rather than
        // on the JPD stub.
        compose.onNodeWithText("Probni ispis").performClick()
        compose.waitForText("Test artikal")
        vm.closePreview()
        compose.onNodeWithText("JPD ugrađeni štampač").performScrollTo().performClick()
        compose.onNodeWithText("Probni ispis").performClick()
        idleUntil { jpd.performed == 1 }
        assertTrue(jpd.printed.contains("Test artikal"))
        compose.waitForText("Štampano")
        // Selecting the built-in printer also sets its type and a 58 mm width.
        assertEquals("jpd" to 58, vm.printerType to vm.printerWidthMm)
    }

    @Test
    fun updateScreenInstallsANewerWebModule() {
        // The stub advertises version 2.0 and serves the bundle from its own base URL, so the
        // download and unpack run end to end.
        stub.webVersion = "2.0"
        stub.webUrl = stub.baseUrl + "/web-bundle.zip"
        vm.showUpdate = true
        compose.onNodeWithText("Provjeri ažuriranja").performClick()
        idleUntil { vm.updateInfo?.webUrl != null }
        compose.onNodeWithText("Ažuriraj web").performClick()
        idleUntil { vm.webVersionStr() == "2.0" }
        // The new index.html is unpacked under filesDir/web.
        assertTrue(File(app.filesDir, "web/index.html").readText().contains("Web modul 2.0"))
    }

    @Test
    fun webModuleGetsTheContextThroughTheBridge() {
        option("Fakture (pregled)")
        assertEquals("index.html", vm.webPage)
        // No bundle was downloaded in this test, so the page resolves to the packaged asset.
        assertEquals("file:///android_asset/web/index.html", WebBundle.url(app, "index.html"))
        val ctx = JSONObject(KasaBridge(vm).getContext())
        // The bridge context carries the stub's base URL and objekat id 10.
        assertEquals(stub.baseUrl to 10, ctx.getString("base_url") to ctx.getInt("objekat_id"))
        // Samo lokalne stranice ostaju u WebView-u s mostom; udaljeni link ide u preglednik, udaljeni okvir se ne učitava.
        compose.waitForIdle()
        // The compose rule is cast to reach its activity, and the WebView is found by walking the
        // window's view tree.
        val web = (compose as AndroidComposeTestRule<*, *>).activity.window.decorView.webView()!!
        val client = shadowOf(web).webViewClient
        // Builds a minimal request in which only the URL and the main-frame flag vary.
        fun req(url: String, glavni: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = glavni
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertFalse(client.shouldOverrideUrlLoading(web, req("file:///android_asset/web/index.html", true)))
        // A remote subframe is blocked without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://example.com/okvir", false)))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://example.com/", true)))
        // A remote main-frame link is handed to an ACTION_VIEW intent carrying the same URL.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/", shadowOf(app).nextStartedActivity.let { it.action to it.dataString })
        KasaBridge(vm).testPrint()
        compose.waitForText("Test artikal")
        KasaBridge(vm).close()
        // close() through the bridge clears webPage, which leaves the web screen.
        idleUntil { vm.webPage == null }
    }

    /**
     * Depth-first search that returns the first WebView in this view or its descendants, or null
     * if there is none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    @Test
    fun logoutNeedsTheFirmPassword() {
        option("Odjava uređaja / reset")
        compose.onNode(hasSetTextAction() and hasText("Lozinka")).performTextInput("pogresna")
        compose.onNodeWithText("Odjavi").performClick()
        // A wrong firm password shows an error and keeps the device registered.
        compose.waitForText("Pogrešna lozinka.")
        compose.onNodeWithText("OK").performClick()
        compose.onNode(hasSetTextAction() and hasText("Lozinka")).performTextReplacement(SEED_PASS)
        compose.onNodeWithText("Odjavi").performClick()
        idleUntil { vm.state is UiState.NeedRegister }
        // The right password returns the app to registration and clears the stored token.
        assertNull(Prefs(app).token)
    }
}
