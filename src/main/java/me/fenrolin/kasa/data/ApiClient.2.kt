package me.fenrolin.kasa.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the key is absent or JSON null; plain optString would turn JSON null into the
 * text "null".
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

private fun JSONObject.toFirma() = Firma(
    id = optInt("id"),
    name = optString("name"),
    pib = optString("pib"),
    pdv = optString("pdv"),
    // Ako BE ne pošalje polje, pretpostavi da je firma u sistemu PDV-a.
    registrovanPdv = optBoolean("registrovan_pdv", true),
    rokPlacanjaDana = optInt("rok_placanja_dana", 0),
    napomenaRacuna = optString("napomena_racuna"),
    licencaDo = optString("licenca_do"),
)

/**
 * A null array yields an empty list, so every converter below tolerates a missing field.
 * getJSONObject throws if an element is not an object.
 */
private inline fun <T> JSONArray?.map(block: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { block(getJSONObject(it)) }

private fun JSONArray?.toObjekti() = map {
    // A missing "gotovinski" counts as true.
    Objekat(it.optInt("id"), it.optString("name"), it.optString("adresa"),
        it.optString("pj"), it.optString("enu"), it.optBoolean("gotovinski", true))
}

private fun JSONArray?.toOperators() = map {
    // pin stays null when absent, unlike the other fields, which default to an empty string.
    Operator(it.optInt("id"), it.optString("name"), it.optStringOrNull("pin"), it.optString("kod"))
}

/**
 * A missing or non-numeric rate becomes 0.0.
 */
private fun JSONArray?.toTaxRates() = map { TaxRate(it.optInt("id"), it.optDouble("rate", 0.0)) }

private fun JSONArray?.toKupci() = map {
    Kupac(
        id = it.optInt("id"),
        naziv = it.optString("naziv"),
        pib = it.optString("pib"),
        adresa = it.optString("adresa"),
        grad = it.optString("grad"),
        drzava = it.optString("drzava", "MNE"),
        email = it.optString("email"),
        telefon = it.optString("telefon"),
        // null kad polje nedostaje ili je null.
        rokPlacanja = if (it.isNull("rok_placanja")) null else it.optInt("rok_placanja"),
    )
}

/**
 * Both fields default to an empty string when missing.
 */
private fun JSONArray?.toDrzave() = map {
    Drzava(drzava = it.optString("drzava"), naziv = it.optString("naziv"))
}

/**
 * A missing object yields EmailSettings() defaults. The port falls back to 587 only when the
 * object exists but lacks smtp_port.
 */
private fun JSONObject?.toEmailSettings() = if (this == null) EmailSettings() else EmailSettings(
    server = optString("smtp_server"),
    port = optInt("smtp_port", 587),
    ssl = optString("smtp_ssl"),
    korisnik = optString("smtp_user"),
    sifra = optString("smtp_pass"),
    potpis = optString("smtp_potpis"),
    bcc = optString("bcc_email"),
)

/**
 * Unofficial is the default; missing certificates and passwords become empty strings.
 */
private fun JSONObject.toFiscalBundle() = FiscalBundle(
    pib = optString("pib"),
    softId = optString("kod_softa"),
    official = optBoolean("zvanicno", false),
    certB64 = optString("cert"),
    certPass = optString("cert_pass"),
    blagajnaCertB64 = optString("cert_cash"),
    blagajnaPass = optString("cert_cash_pass"),
)

private fun JSONArray?.toPaymentMethods() = map {
    PaymentMethod(it.optInt("id"), it.optString("code"), it.optString("name"), it.optString("type"))
}

/**
 * Each missing flag grants the permission. Only a false value from the server turns it off.
 */
private fun JSONObject?.toPermissions() = if (this == null) Permissions() else Permissions(
    proizvodi = optBoolean("proizvodi", true),
    usluge = optBoolean("usluge", true),
    placanjeKartica = optBoolean("placanje_kartica", true),
    placanjeGotovina = optBoolean("placanje_gotovina", true),
    izmjenaKataloga = optBoolean("izmjena_kataloga", true),
    administracijaKupaca = optBoolean("administracija_kupaca", true),
    placanjeVirman = optBoolean("placanje_virman", true),
    placanjeOrder = optBoolean("placanje_order", true),
    placanjeAvans = optBoolean("placanje_avans", true),
    placanjeKnjizno = optBoolean("placanje_knjizno", true),
    defaultUnos = optStringOrNull("default_unos"),
)

// Offline kodovi (datum -> kod). Stavke sa praznim datumom ili kodom se izbacuju.
private fun JSONArray?.toOfflineKodovi() = map {
    // Missing fields become empty strings, which the filter then drops.
    OfflineKod(it.optString("datum"), it.optString("kod"))
}.filter { it.datum.isNotBlank() && it.kod.isNotBlank() }

/**
 * Same null rule as optStringOrNull, so 0 is kept apart from "no value".
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/**
 * A missing "kasa" counts as true and a missing "level" counts as 1.
 */
private fun JSONArray?.toCategories() = map {
    Category(
        id = it.optInt("id"),
        type = it.optString("type"),
        name = it.optString("name"),
        icon = it.optStringOrNull("icon"),
        kasa = it.optBoolean("kasa", true),
        order = it.optInt("order"),
        level = it.optInt("level", 1),
        parentId = it.optIntOrNull("parent_id"),
        objekti = it.optJSONArray("objekti")?.let { arr ->
            (0 until arr.length()).map { i -> arr.optInt(i) }
        },
    )
}

/**
 * Prices stay as strings. Optional ids remain null instead of 0.
 */
private fun JSONArray?.toItems() = map {
    Item(
        uid = it.optString("uid"),
        id = it.optInt("id"),
        type = it.optString("type"),
        code = it.optStringOrNull("code"),
        barcode = it.optStringOrNull("barcode"),
        name = it.optString("name"),
        unit = it.optString("unit"),
        price = it.optString("price"),
        priceAction = it.optStringOrNull("price_action"),
        taxId = it.optIntOrNull("tax_id"),
        g1 = it.optIntOrNull("g1"),
        g2 = it.optIntOrNull("g2"),
        g3 = it.optIntOrNull("g3"),
        categoryId = it.optIntOrNull("category_id"),
        categoryType = it.optStringOrNull("category_type"),
        active = it.optBoolean("active", true),
        opis = it.optString("opis"),
        used = it.optBoolean("used", false),
    )
}
