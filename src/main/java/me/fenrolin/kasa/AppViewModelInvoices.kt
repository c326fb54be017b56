/*
 * Invoice-list operations for the current objekat: paging the server list, previewing, printing,
 * emailing, storno, copying into the cart, late fiscalisation and sumarni handling. pendingRows
 * turns queued invoice records from prefs into unfiscalised rows with id 0, which loadInvoices
 * puts ahead of the server rows on a reset and leaves out of the paging offset. PastInvoice
 * converts to and from JSON so the unfiltered first page can be cached and shown again when the
 * network is down. Storno, late fiscalisation and sumarni actions other than "list" reload the
 * list with reset = true.
 */
package me.fenrolin.kasa

import java.util.Locale
import java.util.UUID
import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.AppLang
import me.fenrolin.kasa.data.Item
import me.fenrolin.kasa.data.Loc
import me.fenrolin.kasa.data.PastInvoice
import me.fenrolin.kasa.data.Printer
import me.fenrolin.kasa.data.t
import me.fenrolin.kasa.data.tf
import me.fenrolin.kasa.ui.CartLine
import org.json.JSONArray
import org.json.JSONObject

/** Veličina stranice liste izdatih računa. */
internal const val INVOICES_PAGE = 30

/**
 * Keys must match pastInvoice() below, which reads back the cache written by loadInvoices.
 */
private fun PastInvoice.json() = JSONObject().put("id", id).put("broj", broj).put("datum", datum).put("iznos", iznos)
    .put("gotovinski", gotovinski).put("kupac", kupac).put("ikof", ikof).put("jikr", jikr).put("fiskalizovana", fiskalizovana)
    .put("storno", storno).put("stornirana", stornirana).put("tip", tip).put("order", order).put("sumarni", sumarni)
    .put("u_sumarnom", uSumarnom).put("kupac_id", kupacId)

/**
 * Missing keys give 0, "", false or NaN rather than throwing, so a partial cache entry still
 * loads.
 */
private fun JSONObject.pastInvoice() = PastInvoice(optInt("id"), optString("broj"), optString("datum"), optDouble("iznos"),
    optBoolean("gotovinski"), optString("kupac"), optString("ikof"), optString("jikr"), optBoolean("fiskalizovana"),
    optBoolean("storno"), optBoolean("stornirana"), optInt("tip"), optBoolean("order"), optBoolean("sumarni"),
    optBoolean("u_sumarnom"), optInt("kupac_id"))

/** Čekajući (neposlati) računi ovog objekta kao nefiskalizovani redovi liste. */
private fun AppViewModel.pendingRows(): List<PastInvoice> = prefs.receiptLines().map { JSONObject(it) }
    .filter { it.optString("kind") == "invoice" && it.optInt("objekat_id") == objekatId }
    .map {
        // Pending rows get id 0, an empty jikr and fiskalizovana false; order is true when payment
        // is "ORDER".
        PastInvoice(0, it.optString("broj"), it.optString("vrijeme"), it.optDouble("total"), it.optBoolean("gotovinski"),
            it.optString("kupac"), it.optString("ikof"), "", false, false, false, 1, it.optString("payment") == "ORDER",
            false, false, it.optInt("kupac_id"))
    }

/** Red liste prolazi aktivne filtere (fiskalizovane, gotovina/fakture) i pretragu (broj, kupac, IKOF). */
private fun AppViewModel.prolazi(inv: PastInvoice, q: String?) =
    (invGotovinski == null || inv.gotovinski == (invGotovinski == 1)) && (invFisk == null || inv.fiskalizovana == (invFisk == 1)) &&
        (q == null || listOf(inv.broj, inv.kupac, inv.ikof).any { it.contains(q, ignoreCase = true) })

/** Lista izdatih računa sa servera, po stranicama; bez mreže posljednja keširana lista. */
internal suspend fun AppViewModel.loadInvoices(reset: Boolean) {
    val tok = prefs.token ?: return
    // A blank search becomes null, which disables text matching and is sent as no query.
    val q = invQuery.trim().ifBlank { null }
    // Counts server rows only, because local rows have id 0: with 3 pending rows and 30 server
    // rows loaded, the next page starts at offset 30.
    val offset = if (reset) 0 else invoices.count { it.id > 0 }
    invLoading = true
    when (val r = api.invoicesList(tok, objekatId, invGotovinski, INVOICES_PAGE, offset, q, invFisk)) {
        is ApiResult.Ok -> {
            // Pending rows are added only on a reset and are filtered locally: a null filter
            // passes everything, invGotovinski 1 keeps cash and any other value keeps non-cash,
            // and invFisk works the same way; the query matches broj, kupac or ikof, ignoring
            // case.
            val local = if (reset) pendingRows().filter { prolazi(it, q) } else emptyList()
            invoices = (if (reset) local else invoices) + r.data
            // Only a full page of 30 leaves paging open; a final page of exactly 30 costs one more
            // empty request.
            invHasMore = r.data.size == INVOICES_PAGE
            // Only the unfiltered first page is cached, pending rows included, so the offline list
            // is never a filtered subset.
            if (reset && q == null && invFisk == null && invGotovinski == null) {
                prefs.saveInvoicesCache(JSONArray(invoices.map { it.json() }).toString())
            }
        }
        is ApiResult.Err -> infoMessage = r.message.ifBlank { r.code }
        is ApiResult.Network -> {
            // Offline, this shows the cached list, or the pending rows when no cache exists,
            // filtered with the current filters; paging then stops.
            invoices = (prefs.loadInvoicesCache()?.let { c -> JSONArray(c).let { a -> List(a.length()) { a.getJSONObject(it).pastInvoice() } } }
                ?: pendingRows()).filter { prolazi(it, q) }
            invHasMore = false
        }
    }
    invLoading = false
}

/** Tekst računa iz zapisa sa servera (za pregled i duplikat). */
private fun AppViewModel.receiptText(o: JSONObject, duplicate: Boolean): String {
    val boot = (state as? UiState.Ready)?.data
    return Printer.receipt(
        firma = boot?.firma, objekat = boot?.objekti?.find { it.id == o.optInt("objekat_id", objekatId) },
        operater = o.optString("operater"), datetime = o.optString("vrijeme"),
        itemsJson = (o.optJSONArray("items") ?: JSONArray()).toString(),
        total = String.format(Locale.US, "%.2f", o.optDouble("total", 0.0)),
        payment = o.optString("payment_name", o.optString("payment")), qrData = o.optString("qr").ifBlank { null },
        widthMm = printerWidthMm, ikof = o.optString("ikof"), jikr = o.optString("jikr"),
        kupac = o.optString("kupac"), kupacPib = o.optString("kupac_pib"), brojRacuna = o.optString("broj"),
        storno = o.optBoolean("storno"), lang = Loc.lang, duplicate = duplicate,
        dupTime = if (duplicate) sadaLokalno() else null,
    )
}

/** Pregled izdatog računa sa njegovim QR kodom. */
internal suspend fun AppViewModel.previewInvoice(inv: PastInvoice) {
    val tok = prefs.token ?: return
    // The dialog opens at once in a loading state; the old QR is cleared so a previous receipt's
    // code is not shown.
    previewId = inv.id; previewBroj = inv.broj; previewLoading = true; previewReceiptQr = null; showPreview = true
    val r = api.invoiceReceipt(tok, inv.id)
    previewLoading = false
    if (r !is ApiResult.Ok) { showPreview = false; infoMessage = t("Pregled nije moguć (nema veze ili podataka)."); return }
    previewReceiptText = receiptText(r.data, duplicate = false).trimEnd()
    previewReceiptQr = r.data.optString("qr").ifBlank { null }?.let { Printer.qrBitmap(it) }
}

/** Duplikat izdatog računa (ili original, `duplicate = false`) na štampač, bez štampača pregled. */
internal suspend fun AppViewModel.printDuplicate(id: Int, duplicate: Boolean = true) {
    val tok = prefs.token ?: return
    val r = api.invoiceReceipt(tok, id) as? ApiResult.Ok ?: run {
        infoMessage = t("Pregled nije moguć (nema veze ili podataka)."); return
    }
    printText(receiptText(r.data, duplicate))
}

internal suspend fun AppViewModel.openInvoicePdf(id: Int, lang: AppLang) {
    val tok = prefs.token ?: return
    showPdf(api.invoicePdfById(tok, id, lang))
}

internal suspend fun AppViewModel.emailInvoice(id: Int, email: String, lang: AppLang) {
    val tok = prefs.token ?: return
    if (!AppViewModel.ispravanEmail(email)) { infoMessage = t("Unesite ispravnu email adresu."); return }
    infoMessage = when (val r = api.emailInvoiceById(tok, id, email.trim(), lang)) {
        is ApiResult.Ok -> if (r.data) { showEmail = false; t("Faktura poslata na email ✓") } else t("Email nije poslat")
        is ApiResult.Err -> t("Email nije poslat") + ": " + r.message
        is ApiResult.Network -> t("Nema veze sa serverom - email zahtijeva internet.")
    }
}

/** Razlog zbog kojeg račun ne može u storno, ili null. */
internal fun stornoZabrana(inv: PastInvoice): String? = when {
    // Checked first, so a storno document gets its own message; the flag passed to tf is true for
    // non-cash invoices.
    inv.storno -> tf("Storno račun se ne može stornirati.", !inv.gotovinski)
    !inv.fiskalizovana || inv.stornirana -> tf("Samo fiskalizovan račun se može stornirati.", !inv.gotovinski)
    else -> null
}

/** Storno korektivnim računom na serveru; lista se zatim osvježava. */
internal suspend fun AppViewModel.storno(inv: PastInvoice) {
    val tok = prefs.token ?: return
    stornoZabrana(inv)?.let { infoMessage = it; return }
    // Cleared before the request, so the confirmation closes whatever the outcome.
    stornoKandidat = null
    when (val r = api.invoiceStorno(tok, inv.id, UUID.randomUUID().toString(), operatorId)) {
        is ApiResult.Ok -> loadInvoices(reset = true)
        is ApiResult.Err -> infoMessage = r.message.ifBlank { r.code }
        is ApiResult.Network -> infoMessage = t("Nema veze sa serverom — storno zahtijeva internet.")
    }
}

/** Stavke izdatog računa u novu korpu. */
internal suspend fun AppViewModel.copyToCart(inv: PastInvoice) {
    val tok = prefs.token ?: return
    // Failures count as an empty list and report that there is nothing to copy; the cart is
    // cleared only after the items are known.
    val items = (api.invoiceItems(tok, inv.id) as? ApiResult.Ok)?.data.orEmpty()
    if (items.isEmpty()) { infoMessage = t("Nema stavki za dupliranje."); return }
    cart.clear()
    items.forEach { d ->
        val qty = d.qty.toInt().coerceAtLeast(1)
        val item = Item("dup-" + UUID.randomUUID(), 0, "product", null, null, d.naziv, d.jm.ifBlank { "kom" },
            String.format(Locale.US, "%.2f", d.price), null, null, null, null, null, null, null, true, d.opis)
        cart.add(CartLine(item, qty, AppViewModel.lineTotal(qty, d.price, d.discountPct), d.discountPct, d.porez, d.opis, d.price, null))
    }
    showInvoices = false
}

/** Naknadna fiskalizacija: čekajući zapis tog broja se šalje ponovo. */
internal suspend fun AppViewModel.fiscalizeLate(inv: PastInvoice) {
    val tok = prefs.token ?: return
    // Matched by broj alone, e.g. "5/2024"; the first pending line with that number is resent
    // unchanged.
    val line = prefs.receiptLines().firstOrNull { JSONObject(it).optString("broj") == inv.broj } ?: run {
        infoMessage = tf("Račun nije u listi.", !inv.gotovinski); return
    }
    when (val r = api.syncInvoice(tok, line)) {
        is ApiResult.Ok -> {
            fiskalizovan(JSONObject(line), r.data)
            pendingCount = prefs.pendingReceiptsCount()
            loadInvoices(reset = true)
        }
        is ApiResult.Err -> infoMessage = r.message.ifBlank { r.code }
        is ApiResult.Network -> infoMessage = t("Nema veze sa serverom.")
    }
}

/** Sumarni kupca: lista, novi, dodavanje/uklanjanje ordera i fiskalizacija. */
internal suspend fun AppViewModel.sumarni(action: String, kupacId: Int, orderId: Int = 0, sumarniId: Int = 0) {
    val tok = prefs.token ?: return
    // Any other action, such as "list", leaves r null, so only the lists are refetched.
    val r = when (action) {
        "create" -> api.sumarniCreate(tok, kupacId)
        "add" -> api.sumarniAdd(tok, orderId, sumarniId)
        "remove" -> api.sumarniRemove(tok, orderId)
        "fiscalize" -> api.sumarniFiscalize(tok, sumarniId, operatorId)
        else -> null
    }
    when (r) {
        is ApiResult.Err -> infoMessage = r.message.ifBlank { r.code }
        is ApiResult.Network -> infoMessage = t("Nema veze sa serverom.")
        else -> {}
    }
    sumarniList = (api.sumarniList(tok, kupacId) as? ApiResult.Ok)?.data.orEmpty()
    if (action != "list") loadInvoices(reset = true)
    // The selected order is replaced by its reloaded row, or kept as is when it is not found.
    sumarniOrder = sumarniOrder?.let { o -> invoices.find { it.id == o.id } ?: o }
}
