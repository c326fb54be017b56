/*
 * Records a customer's advance payment on the server. Success closes the dialog, opens the
 * email-invoice prompt keyed by the generated guid, prints the returned invoice when a printer is
 * set, and toasts the new balance; failures clear efBusy and set infoMessage.
 */
package me.fenrolin.kasa

import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.t

/** Avansna uplata kupcu. Uvijek ide na server; ako je printer podešen, štampa i račun. */
internal suspend fun AppViewModel.avansUplata(kupacId: Int, tok: String, iznos: Double) {
    // The customer id is joined with 8 characters of a random UUID, giving for example
    // avans-42-1a2b3c4d.
    val guid = "avans-${kupacId}-${java.util.UUID.randomUUID().toString().take(8)}"
    // Locale.US keeps a dot separator, so 5.0 is sent as "5.00".
    val iznosStr = String.format(java.util.Locale.US, "%.2f", iznos)
    when (val r = api.avansAdd(tok, kupacId, iznosStr, objekatId, operatorId, guid)) {
        is ApiResult.Ok -> {
            efBusy = false; showAvans = false
            // optInt gives 0 when the key is absent, which skips printing below.
            val fakturaId = r.data.optInt("izlazna_faktura_id")
            val stanje = r.data.optDouble("balance", 0.0)
            // Ponudi slanje izlaznog avansnog računa na email.
            efInvoiceUid = guid; efInvoiceSynced = true
            efInvoiceEmailPrefill = selectedKupac?.email ?: ""
            showEfInvoice = true
            if (fakturaId > 0 && prefs.printerType != "none") printPastReceipt(fakturaId)
            android.widget.Toast.makeText(getApplication(),
                "${"Stanje avansa".t()}: ${String.format(java.util.Locale.US, "%.2f €", stanje)}",
                android.widget.Toast.LENGTH_LONG).show()
        }
        is ApiResult.Err -> {
            efBusy = false
            infoMessage = "Avansna uplata nije uspjela: ${r.message.ifBlank { r.code }}"
        }
        is ApiResult.Network -> {
            efBusy = false
            infoMessage = "Nema veze sa serverom — avans zahtijeva internet.".t()
        }
    }
}
