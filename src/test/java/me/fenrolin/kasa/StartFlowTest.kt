package me.fenrolin.kasa

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import me.fenrolin.kasa.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start kroz MainActivity: jezik, registracija, odobrenje i licenca, protiv backend stand-ina. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)


    @Test
    fun languageChoiceIsStoredAndLeadsToRegistration() {
        compose.waitForText("Izaberite jezik / Choose language")
        compose.onNodeWithText("English").performClick()
        compose.waitForText("Device registration")
        assertEquals("en", Prefs(app).appLang)
    }

    @Test
    fun registrationApprovalEndsAtLicenceLock() {
        compose.onNodeWithText("Crnogorski").performClick()
        compose.waitForText("Registracija uređaja")
        compose.onNodeWithText("PIB firme").performTextInput(SEED_PIB)
        compose.onNodeWithText("AppKasa lozinka").performTextInput(SEED_PASS)
        compose.onNodeWithText("Registracioni kod (6 cifara)").performTextInput("999999")
        compose.onNodeWithText("Registruj uređaj").performClick()
        compose.waitForText("Neispravan instalacioni kod.")

        // Replacement rather than input, because performTextInput would append to the wrong code
        // still in the field.
        compose.onNodeWithText("Registracioni kod (6 cifara)").performTextReplacement(SEED_CODE)
        compose.onNodeWithText("Registruj uređaj").performClick()
        compose.waitForText("Na koji objekat se kasa kači?")
        // The token must already be stored once registration succeeds, before any objekat is
        // picked.
        assertNotNull(Prefs(app).token)
        compose.onNodeWithText("Prodavnica Centar").performClick()
        compose.waitForText("Registracija uspješna")

        backend.stub.approveAll()
        // provjera odobrenja čeka APPROVAL_POLL_MS na satu kompozicije
        idleUntil("licenca") {
            // The clock moves in 500 ms steps so the poll fires without real waiting; idleUntil
            // gives up after 1500 rounds.
            compose.mainClock.advanceTimeBy(500)
            compose.onAllNodesWithText("APLIKACIJA JE ZAKLJUČANA").fetchSemanticsNodes().isNotEmpty()
        }
        // 10 is the objekat behind "Prodavnica Centar", the same id readyVm confirms by default.
        assertEquals(10, Prefs(app).objekatId)
    }
}
