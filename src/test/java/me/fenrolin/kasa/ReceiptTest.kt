/*
 * Issues receipts through the POS UI against the stub and checks the fiscal data the stub stores:
 * ordinal numbers, IKOF, JIKR, the offline queue and the preview. pos() opens the POS with a 50.00
 * deposit, or with none so that the day stays unopened. addEspressoAndTea() clicks two Espressos
 * and one Čaj by price card (2 × 1.50 + 1.20 = 4.20). pay() then closes the receipt with the
 * chosen method. The stub can be stopped and started inside a test to push issuing through the
 * offline path and back.
 */
package me.fenrolin.kasa

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.security.MessageDigest
import me.fenrolin.kasa.data.Fiscal
import me.fenrolin.kasa.data.Prefs
import me.fenrolin.kasa.stub.JpdPrinterStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Izdavanje računa iza licence: dan, plaćanje, redni broj i IKOF, offline, pregled. */
@RunWith(RobolectricTestRunner::class)
class ReceiptTest {
    private val backend = BackendRule()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private lateinit var vm: AppViewModel
    private val stub get() = backend.stub

    /**
     * takeIf yields null when openDay is false, so no deposit is made and the day stays unopened.
     */
    private fun pos(openDay: Boolean = true) { vm = compose.posBehindLock(stub, depozit = 50.0.takeIf { openDay }) }

    private fun addEspressoAndTea() {
        compose.onNodeWithText("Pića").performClick()
        compose.onNodeWithText("Topli napici").performClick()
        compose.onNodeWithText("1.50 €").performClick()
        compose.onNodeWithText("1.50 €").performClick()
        compose.onNodeWithText("1.20 €").performClick()
    }

    private fun pay(method: String) {
        compose.onNodeWithText("Zaključi račun").performClick()
        compose.onNodeWithText(method).performClick()
        compose.onNodeWithText("Zaključi").performClick()
    }

    @Test
    fun dayMustBeStartedWithAnInitialDeposit() {
        pos(openDay = false)
        addEspressoAndTea()
        compose.onNodeWithText("Zaključi račun").performClick()
        compose.waitForText("Dan nije započet. Opcije → Početak dana")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Opcije").performClick()
        compose.onNodeWithText("Početak dana").performClick()
        compose.onNode(hasSetTextAction() and hasText("Depozit (€)")).performTextInput("50.00")
        compose.onNodeWithText("Započni dan").performClick()
        // The wait ends once danBlok is cleared, which lifts the block on issuing.
        idleUntil { vm.danBlok == null }
        val dep = stub.deposits.single()
        assertEquals("INITIAL" to 50.0, dep.getString("operation") to dep.getDouble("iznos"))
        // The day opening is recorded for objekat 10.
        assertTrue(stub.dayMarks.any { it.getString("action") == "open" && it.getInt("objekat_id") == 10 })
        assertEquals(0, vm.pendingCount)
    }

    @Test
    fun cashReceiptsAreNumberedSignedFiscalizedAndPreviewed() {
        pos()
        addEspressoAndTea()
        pay("Gotovina")
        idleUntil { vm.showPreview }
        val inv = stub.invoices.single()
        assertEquals(1, inv.getInt("redni_broj"))
        val p = Prefs(app)
        // Recomputes the IKOF from the same inputs, including ordinal 1, the year and the 4.20
        // total, with the stub's certificate. The result is compared with what the server stored.
        val input = Fiscal.iicInput(p.fiscalPib, inv.getString("vrijeme_iso"), "ab123cd456", "xy789zz012", p.fiscalKodSofta, 1,
            inv.getInt("godina"), "4.20")
        val iic = Fiscal.computeIic(input, stub.certB64, stub.certPass)!!
        assertEquals(iic.iic, inv.getString("ikof"))
        // IKOF je MD5 sirovih bajtova potpisa, ne njegovog hex teksta.
        val potpis = iic.signature.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Formats each digest byte as two lowercase hex digits to match the stored IKOF.
        assertEquals(MessageDigest.getInstance("MD5").digest(potpis).joinToString("") { "%02x".format(it) }, inv.getString("ikof"))
        assertTrue(inv.getString("jikr").isNotBlank())
        // An online receipt leaves nothing in the pending queue.
        assertEquals(0, p.pendingReceiptsCount())
        assertTrue(vm.previewReceiptText.contains("Espresso"))
        assertNotNull(vm.previewReceiptQr)
        compose.onNodeWithContentDescription("QR").assertExists()

        compose.onNodeWithText("Zatvori").performClick()
        compose.onNodeWithText("1.20 €").performClick()
        pay("Gotovina")
        idleUntil { stub.invoices.size == 2 }
        // The second cash receipt gets ordinal 2 in the same series.
        assertEquals(2, stub.invoices[1].getInt("redni_broj"))
    }

    @Test
    fun nonCashNeedsAKupacAndHasItsOwnSeries() {
        pos()
        addEspressoAndTea()
        pay("Virman")
        // A non-cash method without a kupac is refused before anything is sent.
        compose.waitForText("Za fakturu morate izabrati kupca.")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Izaberi kupca").performClick()
        compose.onNodeWithText("Kupac Jedan d.o.o.").performClick()
        compose.onNodeWithText("Zaključi").performClick()
        idleUntil { stub.invoices.isNotEmpty() }
        val inv = stub.invoices.single()
        // The non-cash receipt starts its own numbering at 1 rather than continuing the cash
        // series.
        assertEquals(false to 1, inv.getBoolean("gotovinski") to inv.getInt("redni_broj"))
        assertEquals("Kupac Jedan d.o.o.", inv.getString("kupac"))
        val p = Prefs(app)
        val input = Fiscal.iicInput(p.fiscalPib, inv.getString("vrijeme_iso"), "ab123cd456", "xy789zz012", p.fiscalKodSofta, 1,
            inv.getInt("godina"), "4.20")
        // Non-cash receipts are signed with the Nc certificate and password from Prefs, not with
        // the stub's cash certificate.
        assertEquals(Fiscal.computeIic(input, p.fiscalCertNc, p.fiscalCertNcPass)!!.iic, inv.getString("ikof"))
    }

    @Test
    fun offlineReceiptStaysPendingUntilSynced() {
        pos()
        stub.stop()
        addEspressoAndTea()
        pay("Gotovina")
        compose.waitForText("Offline kod")
        compose.onNode(hasSetTextAction() and hasText("Offline kod")).performTextInput("4711")
        compose.onNodeWithText("OK").performClick()
        idleUntil { vm.pendingCount == 1 }
        compose.waitForText("Offline režim")
        // The queued receipt is already signed locally and has an IKOF, but it has no JIKR until
        // the server fiscalizes it.
        val rec = JSONObject(Prefs(app).receiptLines().single())
        assertTrue(rec.getString("ikof").isNotBlank())
        assertFalse(rec.has("jikr"))
        stub.start()
        vm.syncReceipts()
        idleUntil { vm.pendingCount == 0 }
        // The synced invoice is matched to the queued one through local_uid.
        assertEquals(rec.getString("local_uid"), stub.invoices.single().getString("local_uid"))
        assertTrue(stub.offlineLog.isNotEmpty())
        // Poruka bez vrste ima običan naslov, ne onaj prethodne offline poruke.
        compose.waitForText("Sinhronizuj račune ✓")
        compose.onNodeWithText("Info").assertExists()
        assertTrue(compose.onAllNodesWithText("Offline režim").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun receiptThatCannotBeQueuedIsNotIssued() {
        pos()
        // A directory at the queue file's path makes writing the pending receipt fail.
        File(app.filesDir, "receipts_pending.jsonl").mkdirs()
        addEspressoAndTea()
        pay("Gotovina")
        compose.waitForText("Račun nije izdat: Greška")
        assertTrue(stub.invoices.isEmpty())
        // The failed receipt is not issued, and the cart keeps its 4.20 total.
        assertEquals(4.20, vm.cartTotal, 0.001)
    }

    @Test
    fun taxAuthorityErrorOutlastsThePrintOutcome() {
        pos()
        val jpd = JpdPrinterStub().register(app)
        vm.setPrinter("jpd", "Ugrađeni (JPD)", null)
        // With the tax authority unreachable on the stub, the receipt still prints and then waits
        // in the pending queue.
        stub.poreskaNedostupna = true
        addEspressoAndTea()
        pay("Gotovina")
        idleUntil { jpd.performed == 1 }
        // The fiscal error is what remains on screen after the print finishes.
        compose.waitForText("Fiskalizacija nedostupna: Poreska uprava ne odgovara.")
        assertEquals(1, vm.pendingCount)
    }

    @Test
    fun endOfDayClosesItAndBlocksIssuing() {
        pos()
        vm.endDay()
        idleUntil { !vm.dayBusy }
        assertTrue(stub.dayMarks.any { it.getString("action") == "close" })
        addEspressoAndTea()
        compose.onNodeWithText("Zaključi račun").performClick()
        // After the day is closed, issuing is refused with its own message.
        compose.waitForText("Dan je zaključen.")
    }
}
