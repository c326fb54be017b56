package me.fenrolin.kasa.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.Bootstrap
import me.fenrolin.kasa.data.t

/** Meni "Opcije": svaka stavka otvara svoj dijalog, samo gdje dozvole to puštaju. */
@Composable
internal fun OptionsDialog(vm: AppViewModel, boot: Bootstrap) {
    val dozvole = boot.permissions
    val entries = buildList<Pair<String, () -> Unit>> {
        add(t("Početak dana") to { vm.showOpenDay = true })
        add(t("Kraj dana") to { vm.endDay() })
        add(t("Izvještaji") to { vm.showReports = true })
        add(t("Izdati računi") to { vm.openInvoices() })
        add(t("Fakture (pregled)") to { vm.webPage = "index.html" })
        add(t("Kontrola ENU") to { vm.openEnu() })
        if (dozvole.administracijaKupaca) add(t("Administracija kupaca") to { vm.showKupacAdmin = true })
        if (dozvole.izmjenaKataloga) add(t("Uređivanje kataloga") to { vm.showEditPicker = true })
        if (dozvole.placanjeAvans) add(t("Avans") to { vm.showAvans = true })
        add(t("Email podešavanja") to { vm.showEmailSettings = true })
        add(t("Sinhronizuj račune") to { vm.showPending = true })
        add(t("Sinhronizuj podatke") to { vm.reload() })
        add(t("Promijeni operatera") to { vm.showOperatorPicker = true })
        add(t("Promijeni objekat") to { vm.changeObjekat() })
        add(t("Odjava uređaja / reset") to { vm.showLogoutAuth = true })
        add(t("Podešavanja") to { vm.showSettings = true })
    }
    ScaledAlertDialog(
        onDismissRequest = DismissOptions(vm),
        confirmButton = { TextButton(onClick = DismissOptions(vm)) { Text(t("Zatvori")) } },
        title = { Text(t("Opcije"), fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                entries.forEach { (label, action) ->
                    Text(label, Modifier.fillMaxWidth().clickable { vm.dismissOptions(); action() }.padding(vertical = 12.dp))
                    HorizontalDivider()
                }
            }
        },
    )
}
