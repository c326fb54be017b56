/*
 * Fetches a report from the server and either previews it on screen or prints it. For the
 * "presjek" type, a recap of the local receipts for the fiscal day is built first, merged into the
 * server data and passed to the printer as count, turnover and discount totals. If the network
 * fails, a presjek is printed from the device's day journal, while other types only set a message.
 * reportBusy is cleared on every result, and reportsOut then chooses between preview and print.
 */
package me.fenrolin.kasa

import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.AppLang
import me.fenrolin.kasa.data.Bootstrap
import me.fenrolin.kasa.data.Loc
import me.fenrolin.kasa.data.Printer
import me.fenrolin.kasa.data.t

internal suspend fun AppViewModel.runReportCoroutine(
    type: String, tok: String, obj: Int, od: String, doDatum: String,
    preview: Boolean, opName: String, opKod: String, now: String, boot: Bootstrap?,
) {
    // Runs only for presjek when at least one receipt line is stored, and is awaited before
    // api.report is called.
    if (type == "presjek" && prefs.receiptLines().isNotEmpty()) syncPendingNow()
    val lokalno = recapOf(if (type == "presjek") zapisiZaFiskalniDan(prefs.receiptLines()) else prefs.receiptLines())
    when (val r = api.report(tok, type, obj, od, doDatum)) {
        is ApiResult.Ok -> {
            reportBusy = false
            if (type == "presjek") mergePendingIntoReport(r.data, lokalno)
            // A preview uses the current UI language, while printed output is always in SR.
            val jezik = if (preview) Loc.lang else AppLang.SR
            // Types other than presjek pass zeros for count, turnover and discounts, so those
            // figures come only from r.data.
            val broj = if (type == "presjek") lokalno.count else 0
            val promet = if (type == "presjek") lokalno.promet else 0.0
            val popusti = if (type == "presjek") lokalno.stope.values.sumOf { it.second } else 0.0
            val printText = Printer.report(r.data, type, printerWidthMm, opName, opKod, now, broj, promet, popusti, jezik)
            val text = (if (preview && type == "presjek") zurnalDijagnostika() else "") + printText
            reportsOut(preview, type, text, "Izvještaj odštampan.")
        }
        is ApiResult.Err -> {
            reportBusy = false
            // The error code is shown only when the server message is blank.
            infoMessage = "Izvještaj nije dostupan - server: " +
                (if (r.message.isBlank()) r.code else r.message)
        }
        is ApiResult.Network -> {
            reportBusy = false
            if (type != "presjek") {
                infoMessage = t("Za dnevni/periodični izvještaj potreban je internet (podaci sa servera).")
            } else {
                // lokalno vođeni presjek (X) kad nema mreže - odštampaj sa uređaja
                val dnevni = prefs.dayJournalLines()
                val j = dnevniZurnalZaPresjek()
                // This counts day-journal lines dropped by dnevniZurnalZaPresjek: for example, 12
                // lines with 10 kept gives 2 in the message.
                val izost = dnevni.size - j.size
                val recapLocal = recapOf(j)
                // objekat is null when boot is missing or no objekat has this id.
                val objekat = boot?.objekti?.find { it.id == obj }
                val jezik = if (preview) Loc.lang else AppLang.SR
                val local = Printer.localPresjek(boot?.firma, objekat, printerWidthMm, opName, now,
                    recapLocal.count, recapLocal.promet, recapLocal.byPayment, recapLocal.stope,
                    recapLocal.depositInit, recapLocal.banknote, jezik)
                val text = (if (preview) zurnalDijagnostika() else "") + local
                reportsOut(preview, type, text,
                    "Presjek sa uređaja odštampan (offline)." +
                        (if (izost > 0) " Izostavljeno zapisa koji nisu izdati računi: $izost." else ""))
            }
        }
    }
}

private suspend fun AppViewModel.reportsOut(preview: Boolean, type: String, text: String, ok: String) {
    showReports = false
    if (preview) {
        // The non-greedy patterns remove QR tags entirely and unwrap S, B and H tags, so
        // "[[B:Total]] 5" becomes "Total 5".
        val scrubbed = text.replace(Regex("\\[\\[QR:.*?]]"), "")
            .replace(Regex("\\[\\[S:(.*?)]]"), "$1")
            .replace(Regex("\\[\\[B:(.*?)]]"), "$1")
        previewReceiptText = scrubbed.replace(Regex("\\[\\[H:(.*?)]]"), "$1").trimEnd('\n', ' ', '\t')
        previewReceiptQr = null
        previewId = 0
        previewBroj = when (type) {
            "presjek" -> "PRESJEK (X)"
            "dnevni" -> "KRAJ DANA"
            else -> "IZVJEŠTAJ"
        }
        previewLoading = false
        showPreview = true
        return
    }
    // Only the non-preview path prints, passing ok as the success message.
    printText(text, ok)
}
