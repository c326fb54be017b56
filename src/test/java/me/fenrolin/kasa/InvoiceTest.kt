/*
 * Drives the non-cash invoice flow through the Compose UI against the stubbed backend, then checks
 * what the stub recorded. The backend rule is the outer rule and the compose rule the inner one,
 * so the stub is up before the UI starts and stays up until the UI has been torn down. Each test
 * calls pos() first and then cartAndPay() to build a one-line cart and reach the kupac choice. The
 * final "Zaključi" click is left to the test, so it can act on the open dialog first.
 */
package me.fenrolin.kasa

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import me.fenrolin.kasa.ui.NapomenaBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bezgotovinske fakture iza licence: email i PDF, napomena, knjižno i avans. */
@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    private val backend = BackendRule()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private lateinit var vm: AppViewModel
    private val stub get() = backend.stub

    private fun pos() { vm = compose.posBehindLock(stub, depozit = 0.0) }

    /**
     * Adds one "Montaža" service line at the given price with the firm's first tax rate, then
     * picks the payment method and the kupac. The invoice is not yet issued when this returns.
     */
    private fun cartAndPay(method: String, cijena: String = "25.00") {
        vm.addFreeService("Montaža", "", 1, cijena, 0.0, (vm.state as UiState.Ready).data.taxRates.first())
        compose.onNodeWithText("Zaključi račun").performClick()
        compose.onNodeWithText(method).performClick()
        compose.onNodeWithText("Izaberi kupca").performClick()
        compose.onNodeWithText("Kupac Jedan d.o.o.").performClick()
    }

    @Test
    fun invoiceDialogMailsTheInvoiceToTheKupac() {
        pos()
        cartAndPay("Virman")
        compose.onNodeWithText("Zaključi").performClick()
        compose.waitForText("Faktura izdata ✓")
        // The email field is expected to come prefilled with the chosen kupac's address.
        compose.onNode(hasSetTextAction() and hasText("nabavka@kupac1.test")).assertExists()
        compose.onNodeWithText("Pošalji").performClick()
        compose.waitForText("Faktura poslata na email ✓")
        val mail = stub.outbox.single()
        assertEquals("nabavka@kupac1.test", mail.getString("to"))
        // The mail is tied to the issued invoice through the shared local_uid, not by its address
        // alone.
        assertEquals(stub.invoices.single().getString("local_uid"), mail.getString("local_uid"))
    }

    @Test
    fun napomenaFromTheEditorGoesIntoTheInvoiceAlsoOffline() {
        pos()
        cartAndPay("Virman")
        compose.onNodeWithText("Uredi napomenu").performScrollTo().performClick()
        compose.waitForText("Završi")
        NapomenaBridge(vm).save("<b>Plaćanje u roku</b>")
        compose.waitForText("Napomena sadrži formatiranje (HTML)")
        // Stopping the stub after the napomena is saved makes the close fall back to the offline
        // code prompt. The HTML then has to survive the pending queue and the later sync
        // unchanged.
        stub.stop()
        compose.onNodeWithText("Zaključi").performClick()
        compose.waitForText("Offline kod")
        compose.onNode(hasSetTextAction() and hasText("Offline kod")).performTextInput("4711")
        compose.onNodeWithText("OK").performClick()
        idleUntil { vm.pendingCount == 1 }
        stub.start()
        vm.syncReceipts()
        idleUntil { stub.invoices.isNotEmpty() }
        assertEquals("<b>Plaćanje u roku</b>", stub.invoices.single().getString("napomena"))
    }

    @Test
    fun knjiznoRefersToAnEarlierInvoice() {
        pos()
        cartAndPay("Virman")
        compose.onNodeWithText("Zaključi").performClick()
        compose.waitForText("Faktura izdata ✓")
        compose.onNodeWithText("Zatvori").performClick()
        val earlier = stub.invoices.single()
        cartAndPay("Knjižno")
        compose.onNodeWithText("Zaključi").performClick()
        // Waiting for the earlier invoice number shows that the knjižno dialog lists it as a
        // reference candidate before it is picked.
        compose.waitForText(earlier.getString("broj"))
        compose.onNodeWithText(earlier.getString("broj"), substring = true).performClick()
        compose.onNodeWithText("Zaključi").performClick()
        idleUntil { stub.invoices.size == 2 }
        assertEquals(earlier.getInt("id"), stub.invoices[1].getInt("ref_id"))
    }

    @Test
    fun avansPaysTheReceiptAndLowersTheBalance() {
        pos()
        runBlocking { vm.avansUplata(1, vm.prefs.token!!, 100.0) }
        // Resets showEfInvoice after the deposit, so the later wait for it can only be met by the
        // receipt itself.
        vm.closeEfInvoice()
        cartAndPay("Avans", "40.00")
        compose.waitForText("Avans: 100.00 €")
        compose.onNodeWithText("Zaključi").performClick()
        idleUntil { vm.showEfInvoice }
        assertTrue(vm.previewReceiptText.lines().any { it.startsWith("AVANS (Kupac Jedan d.o.o.)") })
        assertTrue(vm.previewReceiptText.contains("ZA UPLATU:"))
        runBlocking { vm.loadAvansBalance(1) }
        // 100.00 deposited minus the 40.00 receipt paid from the avans leaves 60.00 for the same
        // id 1 that received the deposit.
        assertEquals(60.0, vm.avansBalance!!, 0.001)
    }
}
