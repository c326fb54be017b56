package me.fenrolin.kasa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.t

/** Licenca istekla: aplikacija je zaključana; provjera se ponavlja sama dok se datum ne pomjeri. */
@Composable
fun LicencaLockScreen(model: AppViewModel) {
    LaunchedEffect(Unit) {
        while (true) {
            delay(LICENCA_PROVJERA_MS)
            model.reload()
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo(80.dp)
        Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        Text(t("APLIKACIJA JE ZAKLJUČANA"), style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Text(t("Licenca je istekla") + " · " + t("Važi do") + ": " + model.prefs.licencaDo, textAlign = TextAlign.Center)
        Text(t("Sistem je zaključao aplikaciju zbog neizmirenih dugovanja."), textAlign = TextAlign.Center)
        Text(t("Ukoliko imate dokaz o izmirenim obavezama, kontaktirajte podršku:"), textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(t("Provjera je automatska — čim se evidentira uplata, aplikacija se otključava sama."),
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

private const val LICENCA_PROVJERA_MS = 60_000L

/** Upozorenje pred istek licence (DANAS / SJUTRA / za N dana), jednom dnevno. */
@Composable
fun LicencaNoticeDialog(model: AppViewModel) {
    val dana = model.licencaDanaDoIsteka ?: return
    if (dana !in 0..LICENCA_UPOZORENJE_DANA || model.licencaVidjenDan == AppViewModel.danas()) return
    val naslov = when (dana) {
        0L -> t("Licenca ističe DANAS")
        1L -> t("Licenca ističe SJUTRA")
        else -> t("Licenca ističe za") + " $dana " + t("dana")
    }
    ScaledAlertDialog(
        onDismissRequest = { },
        confirmButton = { Button(onClick = { model.licencaVidjena() }) { Text(t("Nastavi sa radom")) } },
        title = { Text(naslov, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("Važi do") + ": " + model.prefs.licencaDo)
                Text(t("Aplikacija i dalje radi normalno."))
                Text(t("Nakon isteka roka biće zaključana i računi se neće moći izdavati."))
                Text(t("Ako ste sve obaveze izmirili, javite se podršci:"))
            }
        },
    )
}

private const val LICENCA_UPOZORENJE_DANA = 7L
