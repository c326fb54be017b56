package me.fenrolin.kasa.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.AppLang
import me.fenrolin.kasa.data.Loc
import me.fenrolin.kasa.data.t

/** Izbor jezika dokumenta (faktura, PDF). */
@Composable
internal fun LangChips(label: String, lang: AppLang, onPick: (AppLang) -> Unit) {
    Text(t(label), style = MaterialTheme.typography.labelMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AppLang.entries.forEach { l -> FilterChip(selected = l == lang, onClick = { onPick(l) }, label = { Text(l.native) }) }
    }
}

/** Knjižno: izbor ranije fakture kupca na koju se poziva. */
@Composable
internal fun CreditRefDialog(vm: AppViewModel) {
    ScaledAlertDialog(
        onDismissRequest = CloseCreditRefAction(vm),
        confirmButton = { TextButton(onClick = CloseCreditRefAction(vm)) { Text(t("Zatvori")) } },
        title = { Text(t("Fakture"), fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(vm.creditRefList) { inv ->
                    Text("${inv.broj} · ${inv.datum} · ${money(inv.iznos)} €",
                        Modifier.fillMaxWidth().clickable { vm.creditRef = inv; vm.closeCreditRef() }.padding(10.dp))
                }
            }
        },
    )
}

/** Nakon bezgotovinske fakture (ili avansa): slanje na email i PDF, kad je faktura sinhronizovana. */
@Composable
internal fun EfInvoiceDialog(vm: AppViewModel) {
    var email by remember { mutableStateOf(vm.efInvoiceEmailPrefill) }
    var lang by remember { mutableStateOf(Loc.lang) }
    ScaledAlertDialog(
        onDismissRequest = CloseEfInvoiceAction(vm),
        confirmButton = {
            Button(onClick = { vm.sendEfEmail(email, lang) }, enabled = vm.efInvoiceSynced && !vm.efBusy) {
                Text(t(if (vm.efBusy) "Šaljem…" else "Pošalji"))
            }
        },
        dismissButton = { TextButton(onClick = CloseEfInvoiceAction(vm)) { Text(t("Zatvori")) } },
        title = { Text(t("Faktura izdata ✓"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t(if (vm.efInvoiceSynced) "Bezgotovinski račun je izdat i fiskalizovan. Štampaj PDF na štampač telefona ili pošalji kupcu na email."
                    else "Napomena: račun nije sinhronizovan - PDF/email zahtijeva internet."))
                OutlinedTextField(email, { email = it }, label = { Text(t("Email")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                LangChips("Jezik fakture", lang) { lang = it }
                OutlinedButton(onClick = { vm.openEfPdf(lang) }, enabled = vm.efInvoiceSynced) { Text(t("Pregled (PDF)")) }
            }
        },
    )
}

/** Stranice PDF-a, sa uvećanjem (prsti, dupli dodir, dugmad). */
@Composable
internal fun PdfDialog(vm: AppViewModel) {
    val pages = vm.pdfPages ?: return
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    ScaledAlertDialog(
        onDismissRequest = { vm.pdfPages = null },
        confirmButton = { TextButton(onClick = { vm.pdfPages = null }) { Text(t("Zatvori")) } },
        dismissButton = {
            Row {
                TextButton(onClick = { scale.value = (scale.value / 1.5f).coerceAtLeast(1f) }) { Text(t("Umanji")) }
                TextButton(onClick = { scale.value = (scale.value * 1.5f).coerceAtMost(8f) }) { Text(t("Uvećaj")) }
            }
        },
        title = { Text(t("Pregled (PDF)"), fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(Modifier.heightIn(max = 520.dp).pointerInput(Unit) { detectPreviewZoom(scale, offset) }
                .pointerInput(Unit) { detectPreviewTap(scale, offset) }) {
                items(pages) { p ->
                    Image(p.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().graphicsLayer {
                        scaleX = scale.value; scaleY = scale.value
                        translationX = offset.value.x; translationY = offset.value.y
                    })
                }
            }
        },
    )
}
