package me.fenrolin.kasa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import me.fenrolin.kasa.data.t
import me.fenrolin.kasa.ui.SelectScreen

/**
 * Gates are checked in a fixed order, and each one that matches returns before the rest, so a
 * required update outranks language choice, and language choice outranks the licence lock.
 */
@Composable
private fun AppContent(model: AppViewModel) {
    // globalna provjera verzije - blokira ekran
    if (model.updateRequired) { me.fenrolin.kasa.ui.ForceUpdateScreen(model); return }
    // jezik - prvi ekran dok se ne izabere
    if (!model.langChosen) { me.fenrolin.kasa.ui.LanguageScreen(model::chooseLang); return }
    // licenca zaključana - zaključa app
    if (model.licencaZakljucana) { me.fenrolin.kasa.ui.LicencaLockScreen(model); return }
    when (val s = model.state) {
        is UiState.Loading -> me.fenrolin.kasa.ui.LoadingScreen()
        is UiState.NeedRegister -> me.fenrolin.kasa.ui.RegisterScreen(
            s.serial, s.submitting, s.error, model::register)
        is UiState.PickObjekatApproval -> SelectScreen(
            t("Izaberi objekat"),
            t("Na koji objekat se kasa kači?"),
            s.objekti, { it.name }, model::confirmObjekatForApproval)
        is UiState.PendingApproval -> {
            // Keyed on Unit, polling starts once per entry into this state and is cancelled when
            // the state leaves composition.
            LaunchedEffect(Unit) { model.pollApproval() }
            me.fenrolin.kasa.ui.PendingApprovalScreen(s.serial)
        }
        is UiState.Failed -> me.fenrolin.kasa.ui.FailedScreen(s.message, s.serial, model::retry)
        is UiState.Ready -> {
            val d = s.data
            // A stored objekat or operator id that no longer appears in the loaded data gives
            // null, which sends the user back to the matching selection screen.
            val objekat = d.objekti.find { it.id == model.objekatId }
            val operator = d.operators.find { it.id == model.operatorId }
            val pending = model.pendingOperator
            // The objekat must be chosen first, then a pending operator's PIN, then the operator,
            // so the POS opens only once both have been resolved.
            when {
                objekat == null -> SelectScreen(
                    t("Izaberi objekat"), t("Na koji objekat se kasa kači?"),
                    d.objekti.filter { it.gotovinski }, { it.name }, model::selectObjekat)
                pending != null -> me.fenrolin.kasa.ui.PinScreen(
                    pending.name, model::verifyOperatorPin, model::cancelOperatorPin)
                operator == null -> SelectScreen(
                    t("Izaberi operatera"), t("Ko radi na kasi?"),
                    d.operators, { it.name }, model::pickOperator, model::changeObjekat)
                else -> me.fenrolin.kasa.ui.PosScreen(model, d, objekat.name, operator.name)
            }
        }
    }
}
