/*
 * Runs the report screen after @Before has issued two BANKNOTE receipts and one CARD receipt, each
 * an Espresso at 1.50, with a 50.00 opening deposit, and has opened Izvještaji. Each report
 * section has its own "Pregledaj na ekranu" and "Email" buttons, so button() picks the section by
 * its index among nodes with the same label. In these tests, index 0 gives the X cut, 1 the daily
 * "KRAJ DANA" report and 2 the periodic one. previewed() waits for the preview and returns its
 * text. Server totals are also read straight through vm.api to check the figures behind the
 * preview.
 */
package me.fenrolin.kasa

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import me.fenrolin.kasa.data.ApiResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Izvještaji iza licence, poslije dva gotovinska i jednog računa karticom. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val backend = BackendRule()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private lateinit var vm: AppViewModel
    private val stub get() = backend.stub

    @Before
    fun threeReceipts() {
        vm = compose.posBehindLock(stub, depozit = 50.0)
        val d = (vm.state as UiState.Ready).data
        for (code in listOf("BANKNOTE", "BANKNOTE", "CARD")) {
            vm.addToCart(d.items.first { it.name == "Espresso" })
            vm.issue(d.paymentMethods.first { it.code == code })
            // Each receipt's preview is closed before the next one, so the wait always sees a
            // fresh preview.
            idleUntil { vm.showPreview }
            vm.closePreview()
        }
        idleUntil { stub.invoices.size == 3 }
        compose.onNodeWithText("Opcije").performClick()
        compose.onNodeWithText("Izvještaji").performClick()
    }

    private fun button(label: String, section: Int) =
        compose.onAllNodesWithText(label)[section].performScrollTo().performClick()

    private fun previewed(): String { idleUntil("pregled") { vm.showPreview }; return vm.previewReceiptText }

    @Test
    fun xCutPreviewSumsTheDaysReceipts() {
        button("Pregledaj na ekranu", 0)
        val text = previewed()
        // The receipt count line ends in 3, one for each setup receipt.
        assertTrue(text.lines().any { it.startsWith("BROJ RACUNA") && it.trimEnd().endsWith("3") })
        assertTrue(text.contains("PORESKA STOPA = 21%") && text.contains("Ana Anić"))
        val j = runBlocking { (vm.api.report(vm.prefs.token!!, "presjek", 10, AppViewModel.danas(), AppViewModel.danas()) as ApiResult.Ok).data }
        // Cash is 2 × 1.50 = 3.0 and card is 1.50, so the rate totals add up to 4.5.
        assertEquals(3.0 to 1.5, j.getJSONObject("gotovina").let { it.getDouble("banknote") to it.getDouble("card") })
        assertEquals(50.0, j.getJSONObject("depozit").getDouble("initial"), 0.001)
        assertEquals(4.5, j.getJSONArray("stope").getJSONObject(0).getDouble("promet"), 0.001)
    }

    @Test
    fun dailyAndPeriodicReportsAndABadDate() {
        button("Pregledaj na ekranu", 1)
        assertTrue(previewed().lines().any { it.startsWith("BROJ RACUNA") && it.trimEnd().endsWith("3") })
        assertEquals("KRAJ DANA", vm.previewBroj)
        vm.closePreview(); vm.showReports = true
        button("Pregledaj na ekranu", 2)
        assertTrue(previewed().lines().any { it.startsWith("BROJ RACUNA") && it.trimEnd().endsWith("3") })
        vm.closePreview(); vm.showReports = true
        // Day 32 and month 13 are invalid, so the daily preview is refused with a format message.
        compose.onNode(hasSetTextAction() and hasText("Datum (DD.MM.GGGG)")).performTextReplacement("32.13.2026")
        button("Pregledaj na ekranu", 1)
        compose.waitForText("Datum mora biti u formatu DD.MM.GGGG.")
    }

    @Test
    fun xCutByEmail() {
        button("Email", 0)
        compose.waitForText("Izvještaj poslat na: racunovodstvo@primjer.test")
        assertEquals("racunovodstvo@primjer.test", stub.outbox.single().getString("to"))
    }

    @Test
    fun offlineXCutComesFromTheDeviceJournal() {
        stub.stop()
        button("Pregledaj na ekranu", 0)
        val text = previewed()
        // With the stub down, the X cut is built from the device's own day journal and marked
        // offline, yet it still counts 3 receipts.
        assertTrue(text.contains("SA UREDJAJA - OFFLINE"))
        assertTrue(text.lines().any { it.startsWith("BROJ RACUNA") && it.trimEnd().endsWith("3") })
    }

    @Test
    fun pendingReceiptsAreMergedIntoTheServersXCut() {
        // Takes the day's journal invoices minus the first one, which leaves one BANKNOTE and one
        // CARD receipt standing in as pending.
        val pending = vm.prefs.dayJournalLines().filter { JSONObject(it).optString("kind") == "invoice" }.drop(1)
        val j = JSONObject().put("broj_racuna", 3)
        vm.mergePendingIntoReport(j, vm.recapOf(pending))
        // The server's 3 receipts plus the 2 pending ones give 5. Since j holds no rates or
        // payment totals, the merge adds 1.50 + 1.50 = 3.0 in turnover and 1.5 for each payment
        // code.
        assertEquals(5, j.getInt("broj_racuna"))
        assertEquals(3.0, j.getJSONArray("stope").getJSONObject(0).getDouble("promet"), 0.001)
        assertEquals(1.5 to 1.5, j.getJSONObject("gotovina").let { it.getDouble("banknote") to it.getDouble("card") })
    }
}
