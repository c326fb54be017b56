/*
 * Working-day control and receipt issuing. checkDay, openDay and closeDay keep dayDate, dayOpen
 * and lastClosedDate in prefs in step with the server, and danBlokira turns them into the reason
 * issuing is blocked, which is stored in danBlok. issueReceipt runs a fixed order: cart, day,
 * customer and clock checks, an ordinal number, IKOF and QR, a pending record in prefs and the day
 * journal, then a server sync and printing. Each failure before the record is stored rolls the
 * number back. Records that could not be sent stay pending for syncPending or closeDay, and
 * closeDay refuses to close while any remain.
 */
package me.fenrolin.kasa

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.Fiscal
import me.fenrolin.kasa.data.PaymentMethod
import me.fenrolin.kasa.data.Printer
import me.fenrolin.kasa.data.t
import me.fenrolin.kasa.data.tf
import me.fenrolin.kasa.ui.InfoVrsta
import me.fenrolin.kasa.ui.money
import org.json.JSONArray
import org.json.JSONObject

/** Lokalno vrijeme zapisa ("yyyy-MM-dd HH:mm:ss"), u zoni fiskalnih računa. */
internal fun sadaLokalno(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    .apply { timeZone = java.util.TimeZone.getTimeZone("Europe/Podgorica") }.format(Date())

/** Najveća dozvoljena razlika vremena uređaja i servera. */
private const val MAX_RAZLIKA_MS = 5 * 60_000L

/** Stanje dana sa servera pri ulasku u kasu; bez mreže ostaje zapamćeno. */
internal suspend fun AppViewModel.checkDay() {
    val tok = prefs.token ?: return
    // Any non-Ok answer leaves the stored day state unchanged.
    val r = api.dayStatus(tok, objekatId) as? ApiResult.Ok ?: return
    val (datum, pocetni, zatvoren) = r.data
    prefs.dayDate = datum
    // The day counts as open only with an initial deposit on the server and no close: (true,
    // false) opens it, while (true, true) records the close.
    prefs.dayOpen = pocetni && !zatvoren
    if (zatvoren) prefs.lastClosedDate = datum
    danBlok = danBlokira()
}

/** Početak dana: početni depozit, pa oznaka dana na serveru. Potreban je internet. */
internal suspend fun AppViewModel.openDay(iznos: Double) {
    val tok = prefs.token ?: return
    // Taken once, so the dropped deposit, markDay and dayDate all use the same day.
    val dan = AppViewModel.danas()
    // Used only as a connectivity check; the time itself is not compared here.
    if (api.serverTime() !is ApiResult.Ok) {
        infoMessage = t("Povežite se na internet da započnete dan (potrebna sinhronizacija vremena)."); return
    }
    val rec = JSONObject().put("local_uid", UUID.randomUUID().toString()).put("kind", "deposit")
        .put("operation", "INITIAL").put("iznos", iznos).put("vrijeme", sadaLokalno()).put("objekat_id", objekatId)
        .put("operator_id", operatorId).toString()
    // If storing the record fails, nothing is journalled or sent.
    if (!prefs.appendReceipt(rec)) { infoMessage = t("Greška"); return }
    prefs.appendDayJournal(rec)
    val status = api.dayStatus(tok, objekatId)
    // second is the server's initial-deposit flag, as destructured in checkDay; if it is already
    // set, the deposit just queued is dropped instead of sent.
    if (status is ApiResult.Ok && status.data.second) {
        prefs.dropPendingInitialDeposit(dan, objekatId)
        infoMessage = t("Dan je već započet na serveru — lokalni početni depozit je odbačen (nije potreban).")
    } else {
        // The record leaves the queue only on Ok(true); otherwise it stays pending for a later
        // sync.
        if ((api.syncDeposit(tok, rec) as? ApiResult.Ok)?.data == true) prefs.removeReceipt(JSONObject(rec).getString("local_uid"))
        // A failed markDay keeps the day unopened locally, while the deposit may remain queued.
        if (api.markDay(tok, objekatId, dan, close = false) !is ApiResult.Ok) {
            infoMessage = t("Povežite se na internet da započnete dan (potrebna sinhronizacija vremena).")
            pendingCount = prefs.pendingReceiptsCount(); return
        }
    }
    // Clearing lastClosedDate lets a day closed earlier today be reopened, since danBlokira checks
    // it first.
    prefs.dayOpen = true; prefs.dayDate = dan; prefs.lastClosedDate = ""
    pendingCount = prefs.pendingReceiptsCount()
    danBlok = danBlokira()
    showOpenDay = false
}

/** Kraj dana: finalna sinhronizacija, pa zatvaranje dana na serveru. */
internal suspend fun AppViewModel.closeDay() {
    val tok = prefs.token ?: return
    // The day closes only when nothing is pending afterwards and markDay succeeds; either failure
    // leaves it open.
    syncPendingNow()
    val dan = AppViewModel.danas()
    if (prefs.pendingReceiptsCount() > 0 || api.markDay(tok, objekatId, dan, close = true) !is ApiResult.Ok) {
        infoMessage = t("Povežite se na internet da zaključite dan (potrebna finalna sinhronizacija)."); return
    }
    prefs.lastClosedDate = dan; prefs.dayOpen = false
    danBlok = danBlokira()
    infoMessage = t("Kraj dana") + ": " + dan
}

/** Razlog zbog kojeg se danas ne mogu izdavati računi, ili null. */
internal fun AppViewModel.danBlokira(): String? {
    val dan = AppViewModel.danas()
    return when {
        // Checked first, so a day closed today blocks even if dayOpen is still true.
        prefs.lastClosedDate == dan -> t("Dan je zaključen. Započnite novi dan (Opcije → Početak dana) da biste izdavali račune.")
        !prefs.dayOpen || prefs.dayDate != dan -> t("Dan nije započet. Opcije → Početak dana da biste izdavali račune.")
        else -> null
    }
}

/**
 * Izdaje račun iz korpe: provjere dana, kupca i vremena, redni broj, IKOF i QR, zapis u pending i
 * žurnal, slanje serveru (JIKR), pa štampa ili pregled. `extra` dodaje polja fakture u zapis.
 */
internal suspend fun AppViewModel.issueReceipt(pm: PaymentMethod, extra: JSONObject = JSONObject()) {
    val tok = prefs.token ?: return
    val boot = (state as? UiState.Ready)?.data ?: return
    if (cart.isEmpty()) { infoMessage = t("Nema stavki u računu."); return }
    danBlokira()?.let { infoMessage = it; return }
    val gotovinski = pm.type == "cash"
    val kupac = selectedKupac
    if (!gotovinski && kupac == null) { infoMessage = tf("Za bezgotovinski račun (virman/order/avans) morate izabrati kupca.", true); return }
    // OTHER needs ref_id in extra; without it the reference picker opens and nothing is issued.
    if (pm.code == "OTHER" && !extra.has("ref_id")) { openCreditRef(); return }
    // The 0.005 margin absorbs rounding: a balance of 10.00 allows a total up to 10.005.
    if (pm.code == "ADVANCE" && cartTotal > (avansBalance ?: 0.0) + 0.005) {
        infoMessage = "${t("Avans")}: ${money(avansBalance ?: 0.0)} € < ${money(cartTotal)} €"; return
    }
    val objekat = boot.objekti.find { it.id == objekatId } ?: return
    val operater = boot.operators.find { it.id == operatorId }

    // Vrijeme: provjera prema serveru; bez mreže samo da nije vraćeno unazad.
    val online = when (val st = api.serverTime()) {
        is ApiResult.Ok -> {
            // epoch is in seconds; a device clock 6 minutes off in either direction exceeds the
            // 5-minute limit, and issuing stops.
            if (abs(System.currentTimeMillis() - st.data.epoch * 1000) > MAX_RAZLIKA_MS) {
                showInfo(t("Vrijeme uređaja nije tačno (razlika sa serverom). Podesite/sinhronizujte vrijeme uređaja pa pokušajte ponovo."), InfoVrsta.VRIJEME)
                return
            }
            prefs.trustedIso = st.data.iso
            true
        }
        else -> false
    }
    val vrijeme = sadaLokalno()
    val vrijemeIso = Fiscal.toIso(vrijeme) ?: Fiscal.nowIso()
    // Offline, the only clock guard is that the ISO time, compared as text, is not earlier than
    // the last receipt's.
    if (!online && prefs.lastReceiptIso.isNotBlank() && vrijemeIso < prefs.lastReceiptIso) {
        showInfo(t("Vrijeme uređaja je pomjereno unazad. Sinhronizujte vrijeme pa pokušajte ponovo."), InfoVrsta.VRIJEME); return
    }
    // Offline issuing needs today unlocked by code; the method and extra are kept so unlockOffline
    // can replay this call.
    if (!online && prefs.offlineOtkljucanDan != AppViewModel.danas()) { offlineKodZa = pm; offlineExtra = extra; return }

    // Redni broj: serverski posljednji (kad ima mreže), pa lokalni brojač.
    val godina = vrijeme.take(4).toInt()
    // Online, the server's last number seeds the local counter before the next number is taken.
    val last = if (online) api.fetchOrdinalLast(tok, objekatId, godina, gotovinski) as? ApiResult.Ok else null
    last?.let { prefs.seedOrdinal(objekatId, godina, it.data, gotovinski) }
    val broj = prefs.nextOrdinal(objekatId, godina, gotovinski)
    // If that fetch failed while online and the counter yields 1, the number is returned and
    // issuing stops rather than issue 1 unconfirmed.
    if (last == null && online && broj == 1) {
        prefs.rollbackOrdinal(objekatId, godina, broj, gotovinski)
        infoMessage = t("Ne mogu povući redni broj računa sa servera - pokušajte ponovo."); return
    }

    val total = cartTotal
    val iznos = money(total)
    // Cash and non-cash receipts use separate certificates and separate counters, keyed by
    // gotovinski.
    val cert = if (gotovinski) prefs.fiscalCert else prefs.fiscalCertNc
    val pass = if (gotovinski) prefs.fiscalCertPass else prefs.fiscalCertNcPass
    val iic = Fiscal.computeIic(Fiscal.iicInput(prefs.fiscalPib, vrijemeIso, objekat.pj, objekat.enu, prefs.fiscalKodSofta,
        broj, godina, iznos), cert, pass)
    // A failed IKOF gives the number back, so the next receipt reuses it.
    if (iic == null) {
        prefs.rollbackOrdinal(objekatId, godina, broj, gotovinski)
        showInfo(t("Račun nije izdat") + ": " + t("Greška") + " (IKOF)", InfoVrsta.ODBIJEN); return
    }
    val qr = Fiscal.verifyUrl(prefs.fiscalZvanicno, iic.iic, prefs.fiscalPib, vrijemeIso, broj, objekat.pj, objekat.enu,
        prefs.fiscalKodSofta, iznos)
    val items = JSONArray(cart.map {
        JSONObject().put("uid", it.item.uid).put("name", it.item.name).put("opis", it.opis).put("type", it.item.type)
            .put("unit", it.item.unit).put("qty", it.qty).put("price", money(it.effectivePrice))
            .put("line_total", money(it.lineTotal)).put("discount_pct", it.discountPct).put("tax_rate", it.taxRate)
    })
    val uid = UUID.randomUUID().toString()
    // extra is copied through its string form, so the caller's object is untouched; fields put
    // afterwards override same-named keys from extra.
    val rec = JSONObject(extra.toString()).put("local_uid", uid).put("kind", "invoice").put("broj", "$broj/$godina")
        .put("redni_broj", broj).put("godina", godina).put("vrijeme", vrijeme).put("vrijeme_iso", vrijemeIso)
        .put("objekat_id", objekatId).put("operator_id", operatorId).put("operater", operater?.name ?: "")
        .put("kupac_id", kupac?.id ?: 0).put("kupac", kupac?.naziv ?: "").put("kupac_pib", kupac?.pib ?: "")
        .put("payment", pm.code).put("payment_name", pm.name).put("gotovinski", gotovinski)
        .put("total", total).put("ikof", iic.iic).put("qr", qr).put("items", items)
    if (!prefs.appendReceipt(rec.toString())) {
        prefs.rollbackOrdinal(objekatId, godina, broj, gotovinski)
        showInfo(t("Račun nije izdat") + ": " + t("Greška"), InfoVrsta.ODBIJEN); return
    }
    // The journal entry and lastReceiptIso are written only once the pending record is stored.
    prefs.appendDayJournal(rec.toString())
    prefs.lastReceiptIso = vrijemeIso
    // The cart is cleared before sending, so a failed send cannot issue the same cart twice.
    cart.clear(); selectedKupac = null; showPayment = false; invNapomena = ""; creditRef = null

    var jikr: String? = null
    var servis: String? = null
    // Offline skips the request and goes straight to the Network branch, which logs the offline
    // receipt.
    when (val r = if (online) api.syncInvoice(tok, rec.toString()) else ApiResult.Network("offline")) {
        is ApiResult.Ok -> {
            jikr = r.data.optString("jikr").ifBlank { null }
            fiskalizovan(rec, r.data)
        }
        is ApiResult.Err -> servis = "${t("Fiskalizacija nedostupna")}: ${r.message.ifBlank { r.code }}"
        is ApiResult.Network -> prefs.appendOfflineLog(JSONObject().put("vrijeme", vrijeme).put("dogadjaj", "racun_offline")
            .put("local_uid", uid).put("broj", "$broj/$godina").toString())
    }
    pendingCount = prefs.pendingReceiptsCount()

    val text = Printer.receipt(boot.firma, objekat, operater?.name ?: "", vrijeme, items.toString(), iznos, pm.name,
        qrData = qr, widthMm = printerWidthMm, ikof = iic.iic, jikr = jikr, kupac = kupac?.naziv, kupacPib = kupac?.pib,
        operaterKod = operater?.kod, brojRacuna = "$broj/$godina", lang = me.fenrolin.kasa.data.Loc.lang,
        avansRef = extra.optString("avans_ref").ifBlank { null }, avansIznos = extra.optDouble("avans_iznos", 0.0))
    // Only non-cash receipts open the e-invoice dialog; efInvoiceSynced is true when a jikr came
    // back.
    if (!gotovinski) {
        efInvoiceUid = uid; efInvoiceSynced = jikr != null; efInvoiceEmailPrefill = kupac?.email.orEmpty()
        showEfInvoice = true
    }
    printText(text, broj = "$broj/$godina", qr = qr, id = rec.optInt("id"), prikazi = gotovinski)
    // Greška servisa ostaje poruka i poslije ishoda štampe.
    servis?.let { showInfo(it, InfoVrsta.SERVIS) }
    // Shown only when the device was offline from the start; a server error or a failed online
    // send does not show it.
    if (jikr == null && !online) showInfo(t("RACUN JE IZDAT U") + " " + t("OFFLINE REZIMU RADA"), InfoVrsta.OFFLINE)
}

/** Dnevni offline kod iz bootstrapa otključava izdavanje bez mreže za taj dan. */
internal suspend fun AppViewModel.unlockOffline(kod: String) {
    val pm = offlineKodZa ?: return
    val dan = AppViewModel.danas()
    // A code counts only if it is paired with today's date and equals the trimmed input.
    if (prefs.offlineKodovi().none { it.first == dan && it.second == kod.trim() }) { infoMessage = t("Pogrešan offline kod."); return }
    prefs.offlineOtkljucanDan = dan
    prefs.appendOfflineLog(JSONObject().put("vrijeme", sadaLokalno()).put("dogadjaj", "offline_otkljucan").toString())
    offlineKodZa = null
    // The unlock lasts for the rest of the day, so later offline receipts skip the code prompt.
    issueReceipt(pm, offlineExtra)
}

/** "Sinhronizuj račune": šalje čekajuće zapise i offline log, uz poruku o ishodu. */
internal suspend fun AppViewModel.syncPending() {
    if (syncBusy) { infoMessage = t("Sinhronizacija je već u toku."); return }
    if (prefs.pendingReceiptsCount() == 0) { infoMessage = t("Nema računa za naknadnu fiskalizaciju (svi su poslati)."); return }
    syncBusy = true
    syncPendingNow()
    syncBusy = false
    pendingCount = prefs.pendingReceiptsCount()
    infoMessage = if (pendingCount == 0) t("Sinhronizuj račune") + " ✓" else "${t("nesinhronizovano")}: $pendingCount"
}

/** Knjižno: izdate fakture kupca na koje se nova može pozvati. */
internal suspend fun AppViewModel.loadCreditRefs() {
    val tok = prefs.token ?: return
    val k = selectedKupac ?: return
    // Only invoices of the selected customer that are not storno documents are offered; any
    // failure yields an empty list.
    creditRefList = when (val r = api.invoicesList(tok, objekatId, gotovinski = 0)) {
        is ApiResult.Ok -> r.data.filter { it.kupacId == k.id && !it.storno }
        else -> { infoMessage = t("Nema veze sa serverom."); emptyList() }
    }
}

/** Faktura na email kupca (po local_uid), na izabranom jeziku. */
internal suspend fun AppViewModel.emailEfInvoice(email: String, lang: me.fenrolin.kasa.data.AppLang) {
    val tok = prefs.token ?: return
    if (!AppViewModel.ispravanEmail(email)) { infoMessage = t("Unesite ispravnu email adresu."); return }
    efBusy = true
    val r = api.emailInvoice(tok, efInvoiceUid, email.trim(), lang)
    efBusy = false
    infoMessage = if (r is ApiResult.Ok && r.data) t("Faktura poslata na email ✓")
    else t("Email nije poslat") + ((r as? ApiResult.Err)?.let { ": " + it.message } ?: (r as? ApiResult.Network)?.let { ": " + it.message } ?: "")
    if (r is ApiResult.Ok && r.data) showEfInvoice = false
}

/** PDF fakture sa servera u pregled stranica. */
internal suspend fun AppViewModel.showPdf(pdf: Pair<ByteArray?, String?>) {
    // A null byte array means failure, with the message in the second element.
    val bytes = pdf.first ?: run { infoMessage = pdf.second; return }
    // A render error or zero pages gives the same message and leaves pdfPages null.
    pdfPages = runCatching { loadPages(bytes) }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: run { infoMessage = t("Pregled nije moguć (PDF se ne može renderovati)."); null }
}
