package me.fenrolin.kasa

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import me.fenrolin.kasa.data.Prefs
import me.fenrolin.kasa.stub.BackendStub
import org.robolectric.Shadows.shadowOf

/** Pristupni podaci firme iz stubs/backend-seed.json. */
const val SEED_PIB = "02912345"
const val SEED_PASS = "kasa123"
const val SEED_CODE = "123456"

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Vrti glavnu petlju dok uslov ne važi (odgovori servera stižu sa IO niti). */
fun idleUntil(what: String = "uslov", cond: () -> Boolean) {
    // At most 1500 rounds of about 10 ms each, roughly 15 seconds, before giving up.
    repeat(1500) {
        if (cond()) return
        // Runs work posted to the main looper, which is where replies from IO threads are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    throw AssertionError("Nije dočekano: $what")
}

/** Uređaj registrovan kroz pravi VM, odobren kod stand-ina i sa učitanim bootstrapom (iza licence). */
fun readyVm(stub: BackendStub, objekatId: Int = 10): AppViewModel {
    // The tests match Serbian texts, so the language is stored before the VM starts.
    Prefs(app).appLang = "sr"
    val vm = AppViewModel(app)
    idleUntil("registracija") { vm.state is UiState.NeedRegister }
    vm.register(SEED_PIB, SEED_PASS, SEED_CODE)
    idleUntil("izbor objekta") { vm.state is UiState.PickObjekatApproval }
    vm.confirmObjekatForApproval((vm.state as UiState.PickObjekatApproval).objekti.first { it.id == objekatId })
    idleUntil("čekanje odobrenja") { vm.state is UiState.PendingApproval }
    stub.approveAll()
    vm.reload()
    idleUntil("bootstrap") { vm.state is UiState.Ready }
    return vm
}

/** Čeka da se tekst pojavi na ekranu (glavna petlja se vrti, pa stižu i odgovori servera). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    idleUntil(text) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Kasa iza licence: VM sa operaterom bez PIN-a, PosScreen i poruke na ekranu; dan započet kad je dat depozit. */
fun androidx.compose.ui.test.junit4.ComposeContentTestRule.posBehindLock(stub: BackendStub, depozit: Double? = null): AppViewModel {
    val vm = readyVm(stub)
    // An operator without a PIN skips the PIN screen.
    vm.pickOperator((vm.state as UiState.Ready).data.operators.first { it.pin == null })
    setContent {
        me.fenrolin.kasa.ui.EvidencijaTheme {
            (vm.state as? UiState.Ready)?.let { me.fenrolin.kasa.ui.PosScreen(vm, it.data, "Prodavnica Centar", "Ana Anić") }
            me.fenrolin.kasa.ui.InfoDialog(vm)
        }
    }
    // With no deposit the day is not started. With one, the wait lasts until the day is unblocked
    // and no day request is running.
    depozit?.let { vm.startDay(it); idleUntil("početak dana") { vm.danBlok == null && !vm.dayBusy } }
    return vm
}
