package me.fenrolin.kasa

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import me.fenrolin.kasa.data.Prefs
import me.fenrolin.kasa.ui.EvidencijaTheme
import me.fenrolin.kasa.ui.PinScreen
import me.fenrolin.kasa.ui.PosScreen
import me.fenrolin.kasa.ui.SelectScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Iza licence: izbor objekta i operatera sa PIN-om, i keširani bootstrap bez servera. */
@RunWith(RobolectricTestRunner::class)
class StartVmTest {
    private val backend = BackendRule()
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun operatorWithPinNeedsTheRightPin() {
        val vm = readyVm(backend.stub)
        // The composable below has to open on the objekat list, so the objekat that readyVm
        // confirmed is dropped here.
        vm.changeObjekat()
        val d = (vm.state as UiState.Ready).data
        compose.setContent {
            EvidencijaTheme {
                val objekat = d.objekti.find { it.id == vm.objekatId }
                val operator = d.operators.find { it.id == vm.operatorId }
                val pending = vm.pendingOperator
                // Order matters: a missing objekat wins, then an operator waiting for a PIN, then
                // a missing operator, and only then the POS screen.
                when {
                    // Only objekti flagged gotovinski are offered for selection.
                    objekat == null -> SelectScreen("Objekat", "", d.objekti.filter { it.gotovinski }, { it.name }, vm::selectObjekat)
                    pending != null -> PinScreen(pending.name, vm::verifyOperatorPin, vm::cancelOperatorPin)
                    operator == null -> SelectScreen("Operater", "", d.operators, { it.name }, vm::pickOperator, vm::changeObjekat)
                    else -> PosScreen(vm, d, objekat.name, operator.name)
                }
            }
        }
        compose.onNodeWithText("Prodavnica Centar").performClick()
        compose.onNodeWithText("Marko Marić").performClick()
        compose.onNodeWithText("PIN").performTextInput("0000")
        compose.onNodeWithText("Potvrdi PIN").performClick()
        compose.onNodeWithText("Pogrešan PIN").assertExists()
        // performTextInput appends, so this passes only if the failed attempt left the PIN field
        // empty.
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Potvrdi PIN").performClick()
        compose.waitForText("Prodavnica Centar · Marko Marić")
        // Operator 2 is stored only after the right PIN has been accepted.
        assertEquals(2, Prefs(app).operatorId)
    }

    @Test
    fun withTheServerGoneTheCachedBootstrapIsUsed() {
        readyVm(backend.stub)
        backend.stub.stop()
        val vm = AppViewModel(app)
        idleUntil("keširani bootstrap") { vm.state is UiState.Ready }
        assertEquals("Primjer d.o.o.", (vm.state as UiState.Ready).data.firma?.name)
    }
}
