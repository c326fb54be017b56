/*
 * Admin-side AppViewModel extensions that validate form input, call the server with the stored
 * token and report back through a returned error string (null meaning no error) or through
 * infoMessage. Apart from saveEmail, each function stops silently when prefs.token is null.
 * Customer saves also refresh the cached customer list; article, archive and category calls
 * validate, set a busy flag and delegate to other helpers.
 */
package me.fenrolin.kasa

import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.EmailSettings
import me.fenrolin.kasa.data.Item
import me.fenrolin.kasa.data.t

/** Novi ili izmijenjen kupac; vraća poruku greške ili null. Crna Gora: matični broj 8 ili 13 cifara. */
internal suspend fun AppViewModel.saveKupac(
    editId: Int, naziv: String, drzava: String, pib: String, adresa: String, grad: String, email: String, telefon: String,
): String? {
    // No token returns null, which the caller cannot tell apart from a successful save.
    val tok = prefs.token ?: return null
    if (naziv.isBlank()) return t("Naziv kupca je obavezan.")
    if (pib.isBlank()) return t("Matični broj je obavezan.")
    // Only for drzava "MNE" must the trimmed pib be exactly 8 or 13 digits: "12345678" passes,
    // while "1234567" or "12345678A" fails; other countries only need a non-blank value.
    if (drzava == "MNE" && !Regex("\\d{8}|\\d{13}").matches(pib.trim())) return t("Crna Gora: 8 cifara (firma) ili 13 (fizičko lice).")
    return when (val r = api.createKupac(tok, naziv.trim(), pib.trim(), adresa.trim(), grad.trim(), drzava, email.trim(), telefon.trim(), editId)) {
        is ApiResult.Ok -> {
            // Drops any cached customer with the returned id and appends the server copy, so an
            // edit leaves no duplicate; the edited customer moves to the end of the list.
            prefs.saveLocalKupci(prefs.loadLocalKupci().filter { it.id != r.data.id } + r.data)
            kupciVerzija++
            null
        }
        is ApiResult.Err -> r.message.ifBlank { r.code }
        is ApiResult.Network -> t("Izmjena zahtijeva internet.")
    }
}

/** Avansna uplata izabranom kupcu. */
internal suspend fun AppViewModel.payAvans(iznos: String) {
    val tok = prefs.token ?: return
    val k = selectedKupac ?: run { infoMessage = t("Izaberi kupca"); return }
    // A comma is accepted as the decimal separator, so "12,50" gives 12.5; zero, negative or
    // unparseable input stops with a message.
    val v = iznos.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: run { infoMessage = t("Unesite ispravan iznos računa."); return }
    efBusy = true
    avansUplata(k.id, tok, v)
    loadAvansBalance(k.id)
}

/** Podaci uređaja za kontrolu ENU (PIB, PJ, ENU, SOFT); bez mreže se unose ručno. */
internal suspend fun AppViewModel.loadEnuDefaults() {
    val tok = prefs.token ?: return
    // optString gives an empty string for a missing key, so enuPolja always holds all four keys.
    when (val r = api.enuDefaults(tok, objekatId)) {
        is ApiResult.Ok -> enuPolja = listOf("pib", "pj", "enu", "kod_softa").associateWith { r.data.optString(it) }
        is ApiResult.Err -> infoMessage = t("Podaci uređaja nisu učitani (server): %s. Popunite ručno.").format(r.message)
        is ApiResult.Network -> infoMessage = t("Nema veze sa serverom — podaci uređaja se moraju popuniti ručno.")
    }
}

/** Kontrolni IKOF sa servera za unijeti račun. */
internal suspend fun AppViewModel.enuControl(p: Map<String, String>, broj: String, godina: String, datum: String, vrijeme: String, iznos: String) {
    val tok = prefs.token ?: return
    val b = broj.trim().toIntOrNull(); val g = godina.trim().toIntOrNull()
    // Inputs are trimmed; broj must be positive and godina at least 2000, so "0" or "1999" is
    // rejected.
    if (b == null || b <= 0 || g == null || g < 2000) { infoMessage = t("Unesite ispravan broj i godinu računa."); return }
    // The amount is sent with two decimals in Locale.US, so "10,5" becomes "10.50" whatever the
    // device locale.
    val i = iznos.replace(',', '.').toDoubleOrNull() ?: run { infoMessage = t("Unesite ispravan iznos računa."); return }
    enuBusy = true
    when (val r = api.enuKontrola(tok, objekatId, p["pib"].orEmpty(), p["pj"].orEmpty(), p["enu"].orEmpty(), p["kod_softa"].orEmpty(),
        datum.trim(), vrijeme.trim(), b, g, String.format(java.util.Locale.US, "%.2f", i))) {
        is ApiResult.Ok -> enuIkof = r.data.optString("ikof")
        is ApiResult.Err -> infoMessage = r.message.ifBlank { r.code }
        is ApiResult.Network -> infoMessage = t("Kontrola ENU zahtijeva internet.")
    }
    enuBusy = false
}

/** Nova ili izmijenjena stavka kataloga; vraća poruku greške ili null (slanje ide u runCreateArtikal). */
internal suspend fun AppViewModel.saveArtikal(
    tip: String, naziv: String, cijena: String, porezId: Int?, jedinica: String, sifra: String, barkod: String, grupa: Int?,
): String? {
    val tok = prefs.token ?: return null
    val edit = editArtikalItem
    if (naziv.isBlank()) return t("Naziv je obavezan.")
    // An item already used in receipts keeps its name; only a changed trimmed name is rejected.
    if (edit != null && edit.used && naziv.trim() != edit.name) return t("Naziv se ne može mijenjati — stavka je već u računima.")
    val c = cijena.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: return t("Unesite ispravnu cijenu.")
    artikalBusy = true
    // grupa goes to the first group slot for "product" and to the later slot otherwise; the other
    // slot gets null.
    runCreateArtikal(tip, naziv.trim(), c, edit?.id, porezId, jedinica, sifra, barkod,
        grupa.takeIf { tip == "product" }, null, null, grupa.takeIf { tip != "product" }, tok)
    return null
}

internal suspend fun AppViewModel.archive(item: Item) {
    val tok = prefs.token ?: return
    artikalBusy = true
    archiveArtikal(item, tok)
}

/** Operacija nad kategorijom (nova, preimenovanje, ikonica, brisanje); vraća poruku greške ili null. */
internal suspend fun AppViewModel.catOp(action: String, tip: String, level: Int, naziv: String, id: Int?, parentId: Int?, ikonica: String?): String? {
    val tok = prefs.token ?: return null
    // A name is required only for "new" and "rename"; other actions may pass a blank name.
    if (action in setOf("new", "rename") && naziv.isBlank()) return t("Naziv kategorije je obavezan.")
    catBusy = true
    categoryOp(action, tip, level, naziv, id, parentId, ikonica, tok) { }
    return null
}

/** SMTP podešavanja: lokalno, pa na server. */
internal suspend fun AppViewModel.saveEmail(e: EmailSettings) {
    // Stored before the token check, so the settings are kept even without a login or network.
    prefs.saveEmailSettings(e)
    val tok = prefs.token ?: return
    infoMessage = when (api.saveEmailSettings(tok, e)) {
        is ApiResult.Ok -> { showEmailSettings = false; t("Email podešavanja sačuvana.") }
        else -> t("Sačuvano lokalno; server trenutno nedostupan.")
    }
}
