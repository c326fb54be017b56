/*
 * Checks the POS screen's item entry paths: category browsing, barcode scanning, the cart line
 * editor and free service entry. pos() writes the entry mode into Prefs before the POS is
 * launched, so the screen opens in that mode. Passing null leaves Prefs alone, so the default_unos
 * permission set on the stub decides the mode. Assertions read the cart from the view model after
 * the UI clicks.
 */
package me.fenrolin.kasa

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import me.fenrolin.kasa.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kasa iza licence: katalog, skener, korpa, izmjena stavke i slobodan unos usluge. */
@RunWith(RobolectricTestRunner::class)
class PosScreenTest {
    private val backend = BackendRule()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun pos(entryMode: String? = "categories"): AppViewModel {
        entryMode?.let { Prefs(app).entryMode = it }
        return compose.posBehindLock(backend.stub)
    }

    /**
     * Finds an editable text field by its label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun categoriesLeadToProductsThatFillTheCart() {
        val vm = pos()
        compose.onNodeWithText("Pića").performClick()
        compose.onNodeWithText("Topli napici").performClick()
        // proizvod po cijeni na kartici (naziv je i u korpi)
        compose.onNodeWithText("1.50 €").performClick()
        compose.onNodeWithText("1.20 €").performClick()
        // A second click on the 1.50 card raises Espresso's quantity instead of adding a line: 2 ×
        // 1.50 + 1.20 = 4.20.
        compose.onNodeWithText("1.50 €").performClick()
        assertEquals(listOf("Espresso" to 2, "Čaj" to 1), vm.cart.map { it.item.name to it.qty })
        assertEquals(4.20, vm.cartTotal, 0.001)
        compose.onNodeWithText("Ukupno: 4.20 €").assertExists()
    }

    @Test
    fun scannedBarcodeWithEnterAddsTheProductInTheFirmsDefaultMode() {
        // The firm default is set on the stub before launch, and pos(null) keeps Prefs from
        // overriding it.
        backend.stub.permissions.put("default_unos", "scanner")
        val vm = pos(entryMode = null)
        field("Šifra/barkod (skener)").performTextInput("3870000000031")
        field("Šifra/barkod (skener)").performImeAction()
        assertEquals(listOf("Sok od narandže"), vm.cart.map { it.item.name })
        assertEquals(2.00, vm.cart.single().effectivePrice, 0.001)
    }

    @Test
    fun lineEditorRecomputesAndRefusesZeroQuantity() {
        val vm = pos()
        compose.onNodeWithText("Pića").performClick()
        compose.onNodeWithText("Topli napici").performClick()
        // Espresso is clicked by name here, and its line is then opened through the "1 × 1.50"
        // quantity label.
        compose.onNodeWithText("Espresso").performClick()
        compose.onNodeWithText("1 × 1.50").performClick()
        field("Količina").performTextReplacement("0")
        // Saving a quantity of zero is refused with an error, and the editor stays open so the
        // field can be corrected.
        compose.onNodeWithText("Sačuvaj").performClick()
        compose.onNodeWithText("Količina mora biti veća od 0.").assertExists()
        field("Količina").performTextReplacement("3")
        field("Popust (%)").performTextInput("10")
        compose.onNodeWithText("Sačuvaj").performClick()
        // 3 × 1.50 = 4.50, less 10% gives 4.05.
        assertEquals(4.05, vm.cart.single().lineTotal, 0.001)
        assertEquals(3, vm.cart.single().qty)
    }

    @Test
    fun freeServiceNeedsANameAndAddsAServiceLine() {
        val vm = pos()
        compose.onNodeWithText("Slobodan unos").performClick()
        field("Cijena (€) *").performTextInput("25.00")
        // A price alone is not enough; the missing name is reported.
        compose.onNodeWithText("Dodaj u račun").performClick()
        compose.onNodeWithText("Unesite naziv usluge.").assertExists()
        field("Naziv *").performTextInput("Montaža")
        compose.onNodeWithText("21%").performClick()
        compose.onNodeWithText("Dodaj u račun").performClick()
        val line = vm.cart.single()
        assertEquals("Montaža" to "service", line.item.name to line.item.type)
        assertEquals(25.00, line.lineTotal, 0.001)
        assertEquals(21.0, line.taxRate, 0.001)
        // After a valid add, the free service dialog is closed.
        assertEquals(0, compose.onAllNodesWithText("Slobodan unos usluge").fetchSemanticsNodes().size)
    }
}
