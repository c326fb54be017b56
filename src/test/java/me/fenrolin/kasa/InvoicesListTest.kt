/*
 * Exercises the issued-invoices list: search, filters, the offline cache, preview, duplicate
 * print, PDF, email, storno, copy to cart, late fiscalization and sumarni grouping. The @Before
 * step opens the POS with depozit 0.0 and issues four identical Espresso plus Čaj receipts, so
 * each test starts with four invoices on the stub. receipt() and openList() both block on
 * idleUntil, so later steps see settled view-model state. Tests that add receipts shift the counts
 * they assert to match.
 */
package me.fenrolin.kasa

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import me.fenrolin.kasa.stub.JpdPrinterStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lista izdatih računa iza licence, poslije četiri računa. */
@RunWith(RobolectricTestRunner::class)
class InvoicesListTest {
    private val backend = BackendRule()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private lateinit var vm: AppViewModel
    private val stub get() = backend.stub
    /**
     * Only valid once the view model has reached UiState.Ready; the cast throws otherwise.
     */
    private val boot get() = (vm.state as UiState.Ready).data

    /**
     * Issues Espresso plus Čaj (1.50 + 1.20 = 2.70) with the given payment code, optionally for a
     * kupac picked by id from vm.kupci(). The count n taken first lets the wait detect exactly one
     * new invoice. Closing both kinds of preview leaves the screen clear for the next call.
     */
    private fun receipt(code: String = "BANKNOTE", kupacId: Int? = null) {
        val n = stub.invoices.size
        vm.addToCart(boot.items.first { it.name == "Espresso" })
        vm.addToCart(boot.items.first { it.name == "Čaj" })
        kupacId?.let { id -> vm.selectedKupac = vm.kupci().first { it.id == id } }
        vm.issue(boot.paymentMethods.first { it.code == code })
        idleUntil { stub.invoices.size == n + 1 && (vm.showPreview || vm.showEfInvoice) }
        vm.closePreview(); vm.closeEfInvoice()
    }

    @Before
    fun fourReceipts() {
        vm = compose.posBehindLock(stub, depozit = 0.0)
        repeat(4) { receipt() }
    }

    /**
     * Waits for loading to finish and for at least one row, so assertions never run against a list
     * that is still empty.
     */
    private fun openList() { vm.openInvoices(); idleUntil { !vm.invLoading && vm.invoices.isNotEmpty() } }

    @Test
    fun listSearchAndFilters() {
        openList()
        assertEquals(4, vm.invoices.size)
        val broj = stub.invoices[1].getString("broj")
        compose.onNode(hasSetTextAction() and hasText("Pretraga - broj, kupac, IKOF")).performTextInput(broj)
        // The IME action submits the typed broj, and the list narrows to the single matching
        // invoice.
        compose.onNode(hasSetTextAction() and hasText("Pretraga - broj, kupac, IKOF")).performImeAction()
        idleUntil { vm.invoices.size == 1 }
        assertEquals(broj, vm.invoices.single().broj)
        compose.onNodeWithText("Nefiskalizovane").performClick()
        // All four receipts were fiscalized online, so the unfiscalized filter on top of the
        // search leaves nothing.
        compose.waitForText("Nema rezultata pretrage.")
        assertTrue(vm.invoices.isEmpty())
        // Bez mreže keširana lista prati pretragu i filter.
        stub.stop()
        // Clearing the filter while the stub is down reloads from the cache. The cache must still
        // apply the search text and return only that one broj.
        vm.invFisk = null; vm.invoicesReload()
        idleUntil { vm.invoices.map { it.broj } == listOf(broj) }
    }

    @Test
    fun previewAndDuplicateOnTheBuiltInPrinter() {
        val jpd = JpdPrinterStub().register(app)
        vm.setPrinter("jpd", "Ugrađeni (JPD)", null)
        openList()
        compose.onNodeWithText(vm.invoices.first().broj).performClick()
        idleUntil { !vm.previewLoading && vm.previewReceiptText.contains("Espresso") }
        compose.onNodeWithText("Štampa duplikata").performClick()
        idleUntil { jpd.performed == 1 }
        // The duplicate printout carries the DUPLIKAT mark together with the original lines.
        assertTrue(jpd.printed.contains("DUPLIKAT") && jpd.printed.contains("Čaj"))
    }

    @Test
    fun pdfBytesReachThePreviewThatCannotRenderHere() {
        openList()
        compose.onNodeWithText(vm.invoices.first().broj).performClick()
        idleUntil { !vm.previewLoading }
        compose.onNodeWithText("Pregled (PDF)").performClick()
        compose.waitForText("Pregled nije moguć (PDF se ne može renderovati).")
        // ISO_8859_1 maps each byte to one char, so the PDF header can be checked directly on the
        // raw bytes written to the cache.
        assertTrue(File(app.cacheDir, "preview.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun emailNeedsAValidAddress() {
        openList()
        compose.onAllNodesWithText("Email").onFirst().performClick()
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput("x@")
        compose.onNodeWithText("Pošalji").performClick()
        // "x@" fails the address check. After the error is dismissed, the same field still holds
        // it and is then replaced.
        compose.waitForText("Unesite ispravnu email adresu.")
        compose.onNodeWithText("OK").performClick()
        compose.onNode(hasSetTextAction() and hasText("x@")).performTextReplacement("kupac@primjer.test")
        compose.onNodeWithText("Pošalji").performClick()
        idleUntil { stub.outbox.isNotEmpty() }
        assertEquals("kupac@primjer.test" to vm.invoices.first().id, stub.outbox.single().let { it.getString("to") to it.getInt("id") })
    }

    @Test
    fun stornoMakesACorrectiveReceiptOnlyOnce() {
        // A fifth receipt, paid by ACCOUNT for kupac 1, is the one to storno. Five invoices plus
        // one corrective receipt give the 6 awaited below.
        receipt("ACCOUNT", kupacId = 1)
        openList()
        val orig = vm.invoices.first()
        compose.onAllNodesWithText("Storniraj").onFirst().performClick()
        compose.waitForText("Storniranje fakture")
        // The dialog is opened through the UI, but storno runs directly through launchAction.
        vm.launchAction { storno(orig) }
        idleUntil { vm.invoices.size == 6 }
        val st = vm.invoices.first { it.storno }
        assertTrue(vm.invoices.first { it.id == orig.id }.stornirana)
        compose.waitForText("STORNIRANA")
        vm.launchAction { storno(st) }
        compose.waitForText("Storno faktura se ne može stornirati.")
        // Trying to storno the corrective receipt adds nothing on the stub, which stays at 6.
        assertEquals(6, stub.invoices.size)
    }

    @Test
    fun copyIntoANewReceipt() {
        openList()
        vm.launchAction { copyToCart(vm.invoices.first()) }
        idleUntil { vm.cart.size == 2 }
        assertEquals(listOf("Espresso" to 1, "Čaj" to 1), vm.cart.map { it.item.name to it.qty })
        // The copy rebuilds the original lines: 1.50 + 1.20 = 2.70.
        assertEquals(2.70, vm.cartTotal, 0.001)
    }

    @Test
    fun lateFiscalizationSendsThePendingReceipt() {
        stub.stop()
        vm.addToCart(boot.items.first { it.name == "Espresso" })
        vm.issue(boot.paymentMethods.first { it.code == "BANKNOTE" })
        // With the stub stopped, issuing stops at the offline code prompt; entering the code moves
        // the receipt into the pending queue.
        idleUntil { vm.offlineKodZa != null }
        vm.enterOfflineCode("4711")
        idleUntil { vm.pendingCount == 1 }
        stub.start()
        openList()
        compose.waitForText("nefiskalizovana")
        // Filtering to non-cash hides the pending cash receipt. Clearing the filter brings it back
        // for the Fiskalizuj button.
        vm.invGotovinski = 0; vm.invoicesReload()
        idleUntil { !vm.invLoading && vm.invoices.isEmpty() }
        vm.invGotovinski = null; vm.invoicesReload()
        compose.waitForText("nefiskalizovana")
        compose.onNodeWithText("Fiskalizuj").performClick()
        idleUntil { vm.pendingCount == 0 }
        // The four setup receipts plus the late one.
        assertEquals(5, stub.invoices.size)
    }

    @Test
    fun sumarniGathersAKupacsOrdersAndIsFiscalized() {
        // Two ORDER receipts for kupac 1 are the ones gathered into the sumarni.
        receipt("ORDER", kupacId = 1)
        receipt("ORDER", kupacId = 1)
        openList()
        val orders = vm.invoices.filter { it.order }
        compose.onAllNodesWithText("Sumarni").onFirst().performClick()
        compose.onNodeWithText("Novi").performClick()
        idleUntil { vm.sumarniList.size == 1 }
        val prvi = orders.first().broj
        // Toggles the first order in and out to check that Dodaj and Ukloni swap. The sumarni is
        // left empty before both orders are added below.
        compose.onNodeWithText("Dodaj $prvi").performClick()
        compose.waitForText("Ukloni $prvi")
        compose.onNodeWithText("Ukloni $prvi").performClick()
        compose.waitForText("Dodaj $prvi")
        orders.forEach { o -> vm.launchAction { sumarni("add", 1, o.id, sumarniList.single().id) } }
        idleUntil { vm.sumarniList.single().brOrdera == 2 }
        vm.launchAction { sumarni("fiscalize", 1, sumarniId = sumarniList.single().id) }
        idleUntil { stub.invoices.any { it.optBoolean("sumarni") } }
        assertTrue(stub.sumarni.single().getString("jikr").isNotBlank())
        // Two orders of 2.70 each give a fiscalized total of 5.40.
        assertEquals(5.40, stub.invoices.first { it.optBoolean("sumarni") }.getDouble("total"), 0.001)
    }
}
