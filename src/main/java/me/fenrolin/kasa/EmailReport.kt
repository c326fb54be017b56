/*
 * Asks the server to e-mail a report of the given type for object obj, and turns the ApiResult
 * into view-model state. When doDatum is null, od is reused, so the range is a single day from od
 * to od. Every branch clears reportBusy, and only success closes the reports view.
 */
package me.fenrolin.kasa

import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.t

/** Šalje izvještaj e-mailom preko servera. Prije presjeka se šalju računi
 *  koji još čekaju sinhronizaciju. Neuspjeh je poruka korisniku. */
internal suspend fun AppViewModel.runEmailReport(
    type: String,
    tok: String,
    obj: Int,
    od: String,
    doDatum: String?,
    opName: String,
    opKod: String,
    now: String?,
) {
    // The pending sync runs first only for presjek, and only when stored receipt lines exist.
    if (type == "presjek" && prefs.receiptLines().isNotEmpty()) syncPendingNow()
    when (val res =
        api.emailReport(tok, type, obj, od, doDatum ?: od, opName, opKod, now!!)) {
        is ApiResult.Ok -> {
            reportBusy = false
            showReports = false
            // res.data is appended to the message as the recipient.
            infoMessage = t("Izvještaj poslat na: ") + res.data
        }

        is ApiResult.Err -> {
            reportBusy = false
            infoMessage =
                t("Slanje izvještaja nije uspjelo: ") + res.message.ifBlank { res.code }
        }

        is ApiResult.Network -> {
            reportBusy = false
            infoMessage =
                t("Nema mreže — izvještaj se šalje samo online.")
        }
    }
}
