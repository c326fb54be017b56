package me.fenrolin.kasa.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.t

/** Poruka korisniku (infoMessage) sa naslovom, ikonom i bojom njene vrste. */
@Composable
fun InfoDialog(vm: AppViewModel) {
    val msg = vm.infoMessage ?: return
    val v = vm.infoVrsta
    ScaledAlertDialog(
        onDismissRequest = { vm.dismissInfo() },
        confirmButton = { TextButton(onClick = { vm.dismissInfo() }) { Text(t("OK")) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(v.ikona, contentDescription = null, tint = v.boja)
                Spacer(Modifier.width(8.dp))
                Text(t(v.naslov), fontWeight = FontWeight.Bold, color = v.boja)
            }
        },
        text = { Text(msg, Modifier.verticalScroll(rememberScrollState())) },
    )
}
