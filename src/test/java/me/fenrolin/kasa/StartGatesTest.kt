package me.fenrolin.kasa

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import me.fenrolin.kasa.data.Prefs
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ono što MainActivity radi na startu: izvještaj o padu, obavezno ažuriranje, automatsko zaključavanje. */
@RunWith(RobolectricTestRunner::class)
class StartGatesTest {
    private val backend = BackendRule()
    /**
     * An empty compose rule starts no activity, so each test can set its preconditions before its
     * own ActivityScenario launch.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)


    @Test
    fun earlierCrashIsShownOnceAndDeleted() {
        // The report has to exist in filesDir before launch; afterwards its text must be on screen
        // and the file removed.
        val crash = File(app.filesDir, "crash.txt").apply { writeText("java.lang.IllegalStateException: pukla kasa") }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Aplikacija je prethodno pala.")
        compose.waitForText("pukla kasa")
        assertFalse(crash.exists())
    }

    @Test
    fun newerMinimumVersionShowsForcedUpdateFirst() {
        // With these set, /app-version.php reports them in place of the app's own version from the
        // X-App-Version header.
        backend.stub.nativeMin = "9.0.0"
        backend.stub.nativeLatest = "9.0.1"
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Dostupna je nova verzija")
        compose.waitForText("Najnovija: 9.0.1")
    }

    @Test
    fun idleScreenLocksAfterTimeout() {
        val vm = readyVm(backend.stub)
        // readyVm has registered, approved and bootstrapped the device; picking an operator
        // without a PIN takes the VM past operator selection.
        vm.pickOperator((vm.state as UiState.Ready).data.operators.first { it.pin == null })
        Prefs(app).lockTimeoutSec = 2
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("APLIKACIJA JE ZAKLJUČANA")
        // At launch the unlock prompt must be absent, so its later appearance can only come from
        // the timeout.
        assertFalse(compose.onAllNodesWithText("Dodirni za otključavanje").fetchSemanticsNodes().isNotEmpty())
        // Both clocks are moved past the 2 s timeout, the main looper by 5 s and the compose clock
        // by 3 s, so a timer on either one has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Dodirni za otključavanje").fetchSemanticsNodes().isNotEmpty() }
    }
}
