/*
 * Two Compose update screens that redraw from AppViewModel state and pass every user action back
 * to it. The first is a blocking prompt; the second is a dismissable page built from VersionCard.
 * Both read vm.updateInfo, vm.updateBusy and vm.sideloadUpdates on each recomposition and hold no
 * state of their own. Taps call updateApk, openMarket, updateWeb, checkUpdates or dismissUpdate on
 * vm, and the view model decides when to close the screen. updateBusy switches the blocking screen
 * to a spinner, while the dismissable page keeps its cards and disables their buttons.
 */
package me.fenrolin.kasa.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.t

/**
 * Offers no back arrow and no dismiss call, so nothing on this screen closes it. It goes away only
 * when vm's state causes a different screen to be composed.
 */
@Composable
fun ForceUpdateScreen(vm: AppViewModel) {
    // Swallow back presses so the required update can't be skipped.
    BackHandler(enabled = true) { }
    // updateInfo may be null. Each use falls back: a null latest version shows "-", and a null
    // apkUrl disables the sideload button.
    val info = vm.updateInfo
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(84.dp)
            Spacer(Modifier.size(20.dp))
            Text(t("Dostupna je nova verzija"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(10.dp))
            Text(t("Za nastavak rada potrebno je ažurirati aplikaciju."), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.size(4.dp))
            // Built on one line with bullet separators. If info is null, the latest part reads "-"
            // instead of a version.
            val cur = t("Trenutna") + ": " + vm.nativeVersion() + "   •   " + t("Najnovija") + ": " + (info?.nativeLatest ?: "-")
            Text(cur, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.size(24.dp))
            // The busy check comes before both update branches, so while an update runs neither
            // button is composed. That keeps updateApk or openMarket from being started twice.
            if (vm.updateBusy) {
                CircularProgressIndicator()
                Spacer(Modifier.size(10.dp))
                Text(t("Ažuriram…"))
            } else if (vm.sideloadUpdates) {
                // With no apkUrl the button is still shown but disabled, and the error text below
                // explains why.
                val hasApk = info?.apkUrl != null
                Button(onClick = { vm.updateApk() }, modifier = Modifier.fillMaxWidth(), enabled = hasApk) {
                    Text("Ažuriraj aplikaciju")
                }
                if (info?.apkUrl == null) {
                    Text(t("APK za ažuriranje trenutno nije dostupan. Pokušajte kasnije."), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
                }
            } else {
                // Outside sideload mode the update goes through vm.openMarket(), and this button
                // is always enabled because it needs no URL from info.
                Button(onClick = { vm.openMarket() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Ažuriraj aplikaciju")
                }
            }
        }
    }
}

/**
 * Unlike the forced screen, this one can be left: both the system back press and the toolbar arrow
 * call vm.dismissUpdate().
 */
@Composable
fun UpdateScreen(vm: AppViewModel) {
    BackHandler(enabled = true) { vm.dismissUpdate() }
    val info = vm.updateInfo
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    IconButton(onClick = { vm.dismissUpdate() }) { Icon(Icons.Default.ArrowBack, null) }
                    Text(t("Ažuriranje aplikacije"), color = Color.White, style = MaterialTheme.typography.titleLarge)
                }
            }
            // verticalScroll is applied before padding, so the 16dp inset scrolls along with the
            // cards.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In sideload mode the APK card is enabled only when info has an apkUrl and no
                // update is running. Otherwise the card stays disabled with an empty action and a
                // hint pointing to the store.
                if (vm.sideloadUpdates) {
                    VersionCard(
                        title = "Aplikacija (APK)",
                        current = vm.nativeVersion(),
                        latest = info?.nativeLatest ?: "-",
                        action = { vm.updateApk() },
                        buttonText = "Ažuriraj aplikaciju",
                        enabled = info?.apkUrl != null && !vm.updateBusy,
                        hint = if (info?.apkUrl == null) "Nema direktnog APK-a (ide preko marketa ili nije objavljeno)." else null,
                    )
                } else {
                    VersionCard(
                        title = "Aplikacija",
                        current = vm.nativeVersion(),
                        latest = info?.nativeLatest ?: "-",
                        action = { },
                        buttonText = "Ažuriraj aplikaciju",
                        enabled = false,
                        hint = "Ažuriranje aplikacije ide preko Google Play prodavnice.",
                    )
                }
                // Both versions get a "v" prefix. For example, webVersion 12 shows as "v12", and a
                // null info or webVersion shows as "-" without the prefix.
                VersionCard(
                    title = "Web modul",
                    current = "v" + vm.webVersionStr(),
                    latest = info?.webVersion?.let { "v$it" } ?: "-",
                    action = { vm.updateWeb() },
                    buttonText = "Ažuriraj web",
                    enabled = info?.webUrl != null && !vm.updateBusy,
                    hint = if (info?.webUrl == null) "Nema novije web verzije." else null,
                )
                // Busy state does not hide the cards here. Their buttons are already disabled
                // through the !vm.updateBusy part of enabled, and this row is added below them.
                if (vm.updateBusy) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        CircularProgressIndicator(Modifier.size(20.dp))
                        Spacer(Modifier.size(10.dp))
                        Text(t("Ažuriram…"))
                    }
                }
                // This button has no busy check, so a new check can be started while an update is
                // still running.
                OutlinedButton(onClick = { vm.checkUpdates() }, modifier = Modifier.fillMaxWidth()) { Text(t("Provjeri ažuriranja")) }
            }
        }
    }
}

/**
 * A stateless card that shows a title, the current and latest versions, an optional hint and one
 * button. The hint line is composed only when hint is non-null. action runs only while enabled is
 * true, because a disabled Button ignores taps.
 */
@Composable
private fun VersionCard(
    title: String,
    current: String,
    latest: String,
    enabled: Boolean,
    hint: String?,
    buttonText: String,
    action: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Trenutna: $current", style = MaterialTheme.typography.bodyMedium)
            Text("Najnovija: $latest", style = MaterialTheme.typography.bodyMedium)
            if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = action, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), enabled = enabled) { Text(buttonText) }
        }
    }
}
