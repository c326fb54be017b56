/*
 * Hosts the whole till UI in one Compose tree. onCreate saves any crash to a file, draws edge to
 * edge with the navigation bar hidden, then composes a tree that reports the last crash, scales
 * density by vm.uiScale and covers the app with a lock after inactivity. AppContent chooses the
 * screen from AppViewModel gates and UiState. The idle timer loop, the pointer handler and the
 * LockScreen unlock callback share the remembered lastTouch and locked state. The lock can only
 * arm once both objekat and operator resolve from Ready data.
 */
package me.fenrolin.kasa

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import me.fenrolin.kasa.data.InAppUpdate
import me.fenrolin.kasa.data.t
import me.fenrolin.kasa.ui.EvidencijaTheme
import me.fenrolin.kasa.ui.FailedScreen
import me.fenrolin.kasa.ui.ForceUpdateScreen
import me.fenrolin.kasa.ui.Forest
import me.fenrolin.kasa.ui.InfoDialog
import me.fenrolin.kasa.ui.LanguageScreen
import me.fenrolin.kasa.ui.LicencaLockScreen
import me.fenrolin.kasa.ui.LoadingScreen
import me.fenrolin.kasa.ui.LocalScaledDensity
import me.fenrolin.kasa.ui.LockScreen
import me.fenrolin.kasa.ui.PendingApprovalScreen
import me.fenrolin.kasa.ui.PinScreen
import me.fenrolin.kasa.ui.PosScreen
import me.fenrolin.kasa.ui.RegisterScreen
import me.fenrolin.kasa.ui.SelectScreen
import java.io.File

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Crash reporter: kad app padne, uzrok se zapise u crash.txt — sljedeci put se prikaze
        val crashFile = File(filesDir, "crash.txt")
        // The earlier handler is kept and called after the file is written, so the platform's own
        // crash handling still runs; if it is null, nothing more happens after the write.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { crashFile.writeText(Log.getStackTraceString(e)) }
            prev?.uncaughtException(t, e)
        }
        // Content draws behind the system bars, which is why the inner Box pads for the status bar
        // and a separate Box paints the strip behind it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()
        InAppUpdate.check(this)

        setContent {
            val vm: AppViewModel = viewModel()
            // Nakon sljedeceg pokretanja, prikazi prethodni pad
            LaunchedEffect(Unit) {
                // The file is deleted before the dialog is shown, so a crash is reported once. The
                // text is cut to 1800 characters.
                if (crashFile.exists()) {
                    // An unreadable file becomes an empty string, which the isNotBlank check then
                    // skips.
                    val txt = runCatching { crashFile.readText() }.getOrDefault("")
                    crashFile.delete()
                    if (txt.isNotBlank()) vm.showInfo("Aplikacija je prethodno pala. Uzrok:\n\n" + txt.take(1800))
                }
            }
            // Runs after every successful recomposition, so light status bar icons are set again
            // whenever the tree updates.
            SideEffect {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.isAppearanceLightStatusBars = false
            }
            EvidencijaTheme(mode = vm.themeMode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Box(Modifier.fillMaxSize()) {
                        val ready = vm.state as? UiState.Ready
                        // Both lookups give null when the state is not Ready or the stored id is
                        // not in the list. In either case posInfo stays null and no lock can arm.
                        val objekat = ready?.data?.objekti?.find { it.id == vm.objekatId }
                        val operator = ready?.data?.operators?.find { it.id == vm.operatorId }
                        // Firma, objekat i operater za zakljucani ekran; null dok objekat ili operater nisu odabrani
                        val posInfo = if (objekat != null && operator != null) {
                            Triple(ready?.data?.firma?.name ?: "", objekat.name, operator.name)
                        } else null

                        // Auto-lock ekran: nakon lockTimeoutMs neaktivnosti prekriva app ekranom za otkljucavanje
                        val lastTouch = remember { mutableStateOf(System.currentTimeMillis()) }
                        val locked = remember { mutableStateOf(false) }
                        // Keyed on whether posInfo exists, so the loop restarts only when that
                        // changes. It ticks once a second, so with lockTimeoutMs = 60000 and a
                        // last touch at T, it locks at the first tick after T+60s, at most about
                        // T+61s.
                        LaunchedEffect(posInfo != null) {
                            while (true) {
                                delay(1000)
                                if (posInfo != null && !locked.value) {
                                    // An open dialog counts as activity, so the idle time starts
                                    // counting from when the last dialog closes.
                                    if (vm.anyDialogOpen) lastTouch.value = System.currentTimeMillis()
                                    else if (System.currentTimeMillis() - lastTouch.value > vm.lockTimeoutMs) {
                                        locked.value = true
                                    }
                                }
                            }
                        }
                        // Kad se zakljuca, zatvori sve otvorene dijaloge
                        LaunchedEffect(locked.value) {
                            // Keyed on locked.value, so dialogs are dismissed once, when the lock
                            // engages, and not on every recomposition.
                            if (locked.value) vm.dismissAllDialogs()
                        }
                        Box(Modifier.fillMaxSize().statusBarsPadding()
                            .pointerInput(Unit) {
                                awaitPointerEventScope {
                                    while (true) {
                                        // The Initial pass sees each pointer event before children
                                        // handle it. Nothing is consumed, so taps still reach the
                                        // UI while every touch, including touches on the lock
                                        // screen, refreshes lastTouch.
                                        awaitPointerEvent(PointerEventPass.Initial)
                                        lastTouch.value = System.currentTimeMillis()
                                    }
                                }
                            }) {
                            // UI zoom: povecaj/smanji sve (dp i sp) skaliranjem gustoce ekrana — gumbi, fontovi, layout
                            val baseDensity = LocalDensity.current
                            // Only density is multiplied. Because sp converts through both
                            // fontScale and density, text scales too. Example: base density 2.0
                            // and uiScale 1.25 give 2.5 px per dp.
                            val scaledDensity = Density(
                                density = baseDensity.density * vm.uiScale,
                                fontScale = baseDensity.fontScale
                            )
                            CompositionLocalProvider(
                                LocalDensity provides scaledDensity,
                                LocalScaledDensity provides scaledDensity
                            ) {
                                AppContent(vm)
                                InfoDialog(vm)
                                // LockScreen is composed after AppContent and InfoDialog in the
                                // same Box, so it draws over them. Unlocking also resets
                                // lastTouch, or the next tick would lock again at once.
                                if (locked.value && posInfo != null) {
                                    LockScreen(
                                        firma = posInfo.first, objekat = posInfo.second, operater = posInfo.third,
                                        onUnlock = { locked.value = false; lastTouch.value = System.currentTimeMillis() }
                                    )
                                }
                            }
                        }
                        // jedinstveni zeleni header iza status bara
                        Box(Modifier.fillMaxWidth().align(Alignment.TopCenter)
                            .windowInsetsTopHeight(WindowInsets.statusBars).background(Forest))
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, in addition to the call in onCreate.
        InAppUpdate.check(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars shown by a swipe are hidden again when the window gets focus back.
        if (hasFocus) hideSystemBars()
    }

    /**
     * The systemUiVisibility flags below are deprecated but are still set on versions before R, on
     * top of the hide call.
     */
    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }
}

/**
 * Gates are checked in a fixed order: forced update, then language choice, then licence lock. Each
 * one returns early, so the state-driven screens are composed only when none of them applies.
 */
@Composable
private fun AppContent(model: AppViewModel) {
    // globalna provjera verzije - blokira ekran
    if (model.updateRequired) { ForceUpdateScreen(model); return }
    // jezik - prvi ekran dok se ne izabere
    if (!model.langChosen) { LanguageScreen(model::chooseLang); return }
    // licenca zaključana - zaključa app
    if (model.licencaZakljucana) { LicencaLockScreen(model); return }
    when (val s = model.state) {
        is UiState.Loading -> LoadingScreen()
        is UiState.NeedRegister -> RegisterScreen(
            s.serial, s.submitting, s.error, model::register)
        is UiState.PickObjekatApproval -> SelectScreen(
            t("Izaberi objekat"),
            t("Na koji objekat se kasa kači?"),
            s.objekti, { it.name }, model::confirmObjekatForApproval)
        is UiState.PendingApproval -> {
            // Keyed on Unit, so pollApproval is launched once while this branch stays composed.
            // Its coroutine is cancelled when the state leaves PendingApproval.
            LaunchedEffect(Unit) { model.pollApproval() }
            PendingApprovalScreen(s.serial)
        }
        is UiState.Failed -> FailedScreen(s.message, s.serial, model::retry)
        is UiState.Ready -> {
            val d = s.data
            val objekat = d.objekti.find { it.id == model.objekatId }
            val operator = d.operators.find { it.id == model.operatorId }
            val pending = model.pendingOperator
            // Branch order matters. The objekat is chosen first, then a pending operator's PIN,
            // then the operator, then the POS screen. Because pending is tested before operator ==
            // null, a chosen operator gets a PIN prompt before being set.
            when {
                objekat == null -> SelectScreen(
                    t("Izaberi objekat"), t("Na koji objekat se kasa kači?"),
                    d.objekti.filter { it.gotovinski }, { it.name }, model::selectObjekat)
                pending != null -> PinScreen(
                    pending.name, model::verifyOperatorPin, model::cancelOperatorPin)
                operator == null -> SelectScreen(
                    t("Izaberi operatera"), t("Ko radi na kasi?"),
                    d.operators, { it.name }, model::pickOperator, model::changeObjekat)
                else -> PosScreen(model, d, objekat.name, operator.name)
            }
        }
    }
}
