/*
 * Builds a JSON field set from the form values, sends it with the token through api.createArtikal,
 * and maps each ApiResult case onto view-model state: artikalBusy, the open item dialog, the
 * edited item and infoMessage. Every branch clears artikalBusy, and only Ok touches the dialog
 * state or reloads.
 */
package me.fenrolin.kasa

import java.util.Locale

import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.t

import org.json.JSONObject

/** Šalje novu ili izmijenjenu stavku na server. Uspjeh osvježava katalog;
 *  neuspjeh/offline je poruka korisniku, stavka se ne pamti lokalno. */
internal suspend fun AppViewModel.runCreateArtikal(
    tip: String,
    naziv: String,
    cijena: Double?,
    editId: Int?,
    porezId: Int?,
    jedinica: String?,
    sifra: String,
    barkod: String,
    g1: Int?,
    g2: Int?,
    g3: Int?,
    kategorijaId: Int?,
    tok: String,
) {
    // tip, naziv and cijena are always sent, while every later key is added only when it has a
    // value; for example, a cijena of 12.5 goes out as "12.50".
    val fields = JSONObject()
        .put("tip", tip)
        .put("naziv", naziv)
        // Decimalna tačka nezavisno od jezika telefona (bs bi dao zarez).
        .put("cijena", String.format(Locale.US, "%.2f", cijena))
    // Only edits carry an id, and editId also picks the success message below.
    if (editId != null) fields.put("id", editId)
    if (porezId != null) fields.put("porez_id", porezId)
    // Blank text is left out rather than sent empty, and kept text is trimmed, so " kg " goes out
    // as "kg".
    if (!jedinica.isNullOrBlank()) fields.put("jedinica_mjere", jedinica.trim())
    if (sifra.isNotBlank()) fields.put("sifra", sifra.trim())
    // The barcode is sent for products only, the same rule the group keys follow.
    if (barkod.isNotBlank() && tip == "product") fields.put("barkod", barkod.trim())
    // Grupe idu samo za proizvode, ostalo dobija kategoriju.
    if (tip == "product") {
        if (g1 != null) fields.put("g1", g1)
        if (g2 != null) fields.put("g2", g2)
        if (g3 != null) fields.put("g3", g3)
    } else if (kategorijaId != null) {
        fields.put("kategorija_id", kategorijaId)
    }
    when (val res = api.createArtikal(tok, fields)) {
        is ApiResult.Ok -> {
            artikalBusy = false
            // The dialog and edit item are cleared only here, so on Err or Network they keep their
            // values.
            showArtikal = null
            editArtikalItem = null
            infoMessage =
                if (editId != null) {
                    "Stavka \"$naziv\" je izmijenjena. Osvježavam katalog…"
                } else if (res.data.second) {
                    "\"$naziv\" već postoji u katalogu - nije dupliran."
                } else {
                    "Artikal \"$naziv\" je dodat i snimljen na server. Osvježavam katalog…"
                }
            loadHome(tok) // osvježi katalog
        }

        is ApiResult.Err -> {
            artikalBusy = false
            // Falls back to the error code when the server message is blank.
            infoMessage = "Server odbio artikal: ${res.message.ifBlank { res.code }}"
        }

        is ApiResult.Network -> {
            artikalBusy = false
            infoMessage =
                t("Nema veze sa serverom - dodavanje artikla zahtijeva internet.")
        }
    }
}
