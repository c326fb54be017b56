package me.fenrolin.kasa

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.Fiscal
import me.fenrolin.kasa.stub.JpdPrinterStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Administracija iza licence: kupci, avans, kontrola ENU, katalog, email podešavanja. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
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

    private fun bootstrap() = runBlocking { JSONObject((vm.api.bootstrapRaw(vm.prefs.token!!) as ApiResult.Ok).data) }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun newKupacNeedsAMontenegrinIdAndIsStoredAndAnEditWins() {
        vm.showKupacAdmin = true
        compose.onNodeWithText("Novi kupac").performClick()
        field("Naziv *").performTextInput("Nova Firma d.o.o.")
        field("Matični broj *").performTextInput("123")
        compose.onNodeWithText("Sačuvaj").performClick()
        compose.waitForText("Crna Gora: 8 cifara (firma) ili 13 (fizičko lice).")
        field("123").performTextReplacement("12345678")
        compose.onNodeWithText("Sačuvaj").performClick()
        idleUntil { vm.kupci().any { it.pib == "12345678" } }
        val kupci = bootstrap().getJSONArray("kupci")
        assertTrue((0 until kupci.length()).any { kupci.getJSONObject(it).getString("naziv") == "Nova Firma d.o.o." })
        field("Pretraga (naziv / matični)").performTextReplacement("Jedan")
        compose.onNodeWithText("Kupac Jedan d.o.o.", substring = true).performClick()
        field("nabavka@kupac1.test").performTextReplacement("racuni@kupac1.test")
        compose.onNodeWithText("Sačuvaj").performClick()
        idleUntil { vm.kupci().first { it.id == 1 }.email == "racuni@kupac1.test" }
    }

    @Test
    fun avansPaymentRaisesTheBalanceAndPrintsTheReceipt() {
        val jpd = JpdPrinterStub().register(app)
        vm.setPrinter("jpd", "Ugrađeni (JPD)", null)
        vm.selectedKupac = vm.kupci().first { it.id == 2 }
        vm.showAvans = true
        field("Iznos").performTextInput("100.00")
        compose.onNodeWithText("Dodaj").performClick()
        idleUntil { vm.avansBalance == 100.0 && vm.showEfInvoice }
        val r = runBlocking { vm.api.avansBalance(vm.prefs.token!!, 2) as ApiResult.Ok }
        assertEquals(100.0, r.data.getDouble("balance"), 0.001)
        idleUntil { jpd.performed == 1 }
        assertTrue(jpd.printed.contains("Avans") && !jpd.printed.contains("DUPLIKAT"))
    }

    @Test
    fun enuControlGivesTheIkofOfTheFirmsCertificate() {
        vm.openEnu()
        idleUntil { vm.enuPolja.isNotEmpty() }
        field("Broj računa").performTextInput("5")
        field("Godina").performTextReplacement("2026")
        field("Datum").performTextReplacement("32.13.2026")
        field("Vrijeme").performTextInput("10:15")
        field("Iznos računa (EUR)").performScrollTo().performTextInput("12.10")
        compose.onNodeWithText("Kreiraj kontrolni IKOF").performClick()
        compose.waitForText("Neispravan zahtjev")
        compose.onNodeWithText("OK").performClick()
        field("32.13.2026").performTextReplacement("05.03.2026")
        compose.onNodeWithText("Kreiraj kontrolni IKOF").performClick()
        idleUntil { vm.enuIkof != null }
        val input = Fiscal.iicInput("02912345", Fiscal.toIso("2026-03-05 10:15:00")!!, "ab123cd456", "xy789zz012", "ss123ss456", 5, 2026, "12.10")
        assertEquals(Fiscal.computeIic(input, stub.certB64, stub.certPass)!!.iic, vm.enuIkof)
        compose.waitForText("GENERISANI KONTROLNI IKOF")
    }

    @Test
    fun productIsAddedLockedAfterUseAndArchived() {
        vm.launchAction { saveArtikal("product", "Kafa", "1.50", 1, "kom", "", "", 101) }
        idleUntil { !vm.artikalBusy && boot.items.any { it.name == "Kafa" } }
        val kafa = boot.items.first { it.name == "Kafa" }
        vm.startDay(0.0); idleUntil { vm.danBlok == null && !vm.dayBusy }
        vm.addToCart(kafa); vm.issue(boot.paymentMethods.first())
        idleUntil { stub.invoices.isNotEmpty() }
        vm.reload(); idleUntil { boot.items.first { it.name == "Kafa" }.used }
        vm.editArtikalItem = boot.items.first { it.name == "Kafa" }
        var err: String? = null
        vm.launchAction { err = saveArtikal("product", "Kafa duga", "1.50", 1, "kom", "", "", 101) }
        idleUntil { err != null }
        assertEquals("Naziv se ne može mijenjati — stavka je već u računima.", err)
        vm.launchAction { archive(boot.items.first { it.name == "Kafa" }) }
        idleUntil { boot.items.none { it.name == "Kafa" } }
    }

    @Test
    fun groupWithIconIsRenamedAndDeleted() {
        var err: String? = null
        vm.launchAction { err = catOp("new", "product", 1, "", null, null, null) }
        idleUntil { err != null }
        assertEquals("Naziv kategorije je obavezan.", err)
        vm.launchAction { catOp("new", "product", 1, "Kafe", null, null, "coffee") }
        idleUntil { boot.categories.any { it.name == "Kafe" } }
        val c = boot.categories.first { it.name == "Kafe" }
        assertEquals("coffee", c.icon)
        vm.launchAction { catOp("rename", "product", 1, "Kafe i čajevi", c.id, null, null) }
        idleUntil { boot.categories.any { it.name == "Kafe i čajevi" } }
        vm.launchAction { catOp("delete", "product", 1, "", c.id, null, null) }
        idleUntil { boot.categories.none { it.id == c.id } }
    }

    @Test
    fun emailSettingsFromAPresetReachTheServer() {
        vm.showEmailSettings = true
        compose.onNodeWithText("Gmail").performClick()
        field("Email (korisničko ime)").performScrollTo().performTextInput("kasa@gmail.test")
        compose.onNodeWithText("Sačuvaj").performClick()
        compose.waitForText("Email podešavanja sačuvana.")
        val e = bootstrap().getJSONObject("email_settings")
        assertEquals(listOf("smtp.gmail.com", "587", "tls", "kasa@gmail.test"),
            listOf(e.getString("smtp_server"), e.get("smtp_port").toString(), e.getString("smtp_ssl"), e.getString("smtp_user")))
        assertFalse(vm.showEmailSettings)
    }
}
