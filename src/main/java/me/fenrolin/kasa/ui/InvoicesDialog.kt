package me.fenrolin.kasa.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.copyToCart
import me.fenrolin.kasa.data.Loc
import me.fenrolin.kasa.data.PastInvoice
import me.fenrolin.kasa.data.t
import me.fenrolin.kasa.data.tf
import me.fenrolin.kasa.emailInvoice
import me.fenrolin.kasa.fiscalizeLate
import me.fenrolin.kasa.openInvoicePdf
import me.fenrolin.kasa.previewInvoice
import me.fenrolin.kasa.printDuplicate
import me.fenrolin.kasa.storno
import me.fenrolin.kasa.stornoZabrana
import me.fenrolin.kasa.sumarni

/** "Izdati računi": pretraga, filteri, stranice i akcije nad računom. */
@Composable
internal fun InvoicesDialog(vm: AppViewModel) {
    val list = vm.invoices
    ScaledAlertDialog(
        onDismissRequest = { vm.showInvoices = false },
        confirmButton = { TextButton(onClick = { vm.showInvoices = false }) { Text(t("Zatvori")) } },
        title = { Text(t("Izdati računi"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(vm.invQuery, { vm.invQuery = it }, label = { Text(t("Pretraga - broj, kupac, IKOF")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.invoicesReload() }), modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(null to "Sve", 1 to "Fiskalizovane", 0 to "Nefiskalizovane").forEach { (v, l) ->
                        FilterChip(vm.invFisk == v, { vm.invFisk = v; vm.invoicesReload() }, { Text(t(l)) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(null to "Sve", 1 to "Gotovina", 0 to "Fakture").forEach { (v, l) ->
                        FilterChip(vm.invGotovinski == v, { vm.invGotovinski = v; vm.invoicesReload() }, { Text(t(l)) })
                    }
                }
                if (list.isEmpty() && !vm.invLoading) Text(t(if (vm.invQuery.isBlank()) "Nema izdatih faktura." else "Nema rezultata pretrage."))
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(list.size, null, ContentTypeAt(NullItemKey, list)) { i -> InvoiceItemContent(list, vm)(this, i) }
                    if (vm.invHasMore) item { TextButton(onClick = { vm.invoicesMore() }) { Text(t("Učitavam još…")) } }
                }
            }
        },
    )
    vm.stornoKandidat?.let { StornoDialog(vm, it) }
    vm.emailZa?.takeIf { vm.showEmail }?.let { EmailDialog(vm, it) }
    vm.sumarniKupac?.let { SumarniDialog(vm, it) }
}

/** Red liste izdatih računa sa oznakama i akcijama. */
@Composable
fun InvoiceRow(vm: AppViewModel, invoice: PastInvoice) {
    Column(Modifier.fillMaxWidth().clickable(enabled = invoice.id > 0) { vm.launchAction { previewInvoice(invoice) } }.padding(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(invoice.broj, fontWeight = FontWeight.Bold)
            Text(invoice.datum.take(16))
            Text(money(invoice.iznos) + " €", fontWeight = FontWeight.Bold)
            val marks = listOfNotNull(t("STORNO").takeIf { invoice.storno }, t("STORNIRANA").takeIf { invoice.stornirana },
                t("nefiskalizovana").takeIf { !invoice.fiskalizovana })
            if (marks.isNotEmpty()) Text(marks.joinToString(" · "), color = MaterialTheme.colorScheme.error)
        }
        if (invoice.kupac.isNotBlank()) Text(invoice.kupac, style = MaterialTheme.typography.bodySmall)
        Row {
            if (!invoice.fiskalizovana) TextButton(onClick = { vm.launchAction { fiscalizeLate(invoice) } }) { Text(t("Fiskalizuj")) }
            if (invoice.id > 0) {
                TextButton(onClick = { vm.emailZa = invoice; vm.showEmail = true }) { Text(t("Email")) }
                TextButton(onClick = {
                    stornoZabrana(invoice)?.let { vm.infoMessage = it } ?: run { vm.stornoKandidat = invoice }
                }) { Text(t("Storniraj")) }
                TextButton(onClick = { vm.launchAction { copyToCart(invoice) } }) { Text(tf("Dupliraj u novi račun", !invoice.gotovinski)) }
            }
            if (invoice.order && invoice.kupacId > 0) TextButton(onClick = {
                vm.sumarniOrder = invoice; vm.sumarniKupac = invoice.kupacId; vm.launchAction { sumarni("list", invoice.kupacId) }
            }) { Text(t("Sumarni")) }
        }
    }
}

@Composable
private fun StornoDialog(vm: AppViewModel, inv: PastInvoice) {
    ScaledAlertDialog(
        onDismissRequest = { vm.stornoKandidat = null },
        confirmButton = { Button(onClick = { vm.launchAction { storno(inv) } }) { Text(t("Storniraj")) } },
        dismissButton = { TextButton(onClick = { vm.stornoKandidat = null }) { Text(t("Otkaži")) } },
        title = { Text(tf("Storniranje računa", !inv.gotovinski), fontWeight = FontWeight.Bold) },
        text = { Text("${tf("Račun", !inv.gotovinski)} ${inv.broj} " +
            t("će biti storniran KOREKTIVNIM fiskalnim računom (sve stavke u minusu, referenca na original). Radnja se ne može poništiti.")) },
    )
}

@Composable
private fun EmailDialog(vm: AppViewModel, inv: PastInvoice) {
    var email by remember { mutableStateOf(vm.kupci().find { it.id == inv.kupacId }?.email.orEmpty()) }
    var lang by remember { mutableStateOf(Loc.lang) }
    ScaledAlertDialog(
        onDismissRequest = CloseEmailAction(vm),
        confirmButton = { Button(onClick = { vm.launchAction { emailInvoice(inv.id, email, lang) } }) { Text(t("Pošalji")) } },
        dismissButton = { TextButton(onClick = CloseEmailAction(vm)) { Text(t("Otkaži")) } },
        title = { Text(t("Pošalji na email"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tf("Unesite ili potvrdite email adresu na koju se šalje račun.", !inv.gotovinski))
                OutlinedTextField(email, { email = it }, label = { Text(t("Email")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                LangChips("Jezik fakture", lang) { lang = it }
            }
        },
    )
}

@Composable
private fun SumarniDialog(vm: AppViewModel, kupacId: Int) {
    val order = vm.sumarniOrder
    ScaledAlertDialog(
        onDismissRequest = { vm.sumarniKupac = null },
        confirmButton = { Button(onClick = { vm.launchAction { sumarni("create", kupacId) } }) { Text(t("Novi")) } },
        dismissButton = { TextButton(onClick = { vm.sumarniKupac = null }) { Text(t("Zatvori")) } },
        title = { Text("${t("Sumarni")} · ${order?.kupac.orEmpty()}", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                if (order != null && order.uSumarnom) TextButton(onClick = { vm.launchAction { sumarni("remove", kupacId, order.id) } }) {
                    Text("${t("Ukloni")} ${order.broj}")
                }
                vm.sumarniList.forEach { s ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${s.broj} · ${s.brOrdera} · ${money(s.iznos)} €", Modifier.weight(1f))
                        if (order != null && !order.uSumarnom) TextButton(onClick = {
                            vm.launchAction { sumarni("add", kupacId, order.id, s.id) }
                        }) { Text("${t("Dodaj")} ${order.broj}") }
                        TextButton(onClick = { vm.launchAction { sumarni("fiscalize", kupacId, sumarniId = s.id) } }) { Text(t("Fiskalizuj")) }
                    }
                }
            }
        },
    )
}
