/*
 * Keeps the app's local state on the device. Small values such as session, printer, UI, day,
 * licence and fiscal settings go into one private SharedPreferences store, and larger payloads go
 * into files under the app's filesDir. Every property setter writes straight through with apply(),
 * and every getter reads the store again, so nothing is cached in fields. Pending receipts and the
 * day journal are JSON-lines files: records are found by local_uid, and replacing or removing one
 * rewrites the whole file. Receipt numbers come from per-object, per-year counters, kept
 * separately for cash and non-cash receipts.
 */
package me.fenrolin.kasa.data

import android.content.Context
import org.json.JSONObject

/** SharedPreferences + trajni payload za bootstrap i pending-receipts. */
class Prefs(context: Context) {
    /**
     * All payload files are resolved against this application context's filesDir, so the instance
     * keeps the application context rather than the context it was given.
     */
    private val ctx = context.applicationContext
    /**
     * Every key-value setting below shares this one private store. clear() wipes it, keeping only
     * the theme.
     */
    private val sp = context.getSharedPreferences("evidencija_kasa", Context.MODE_PRIVATE)

    /**
     * Null until a login stores a value. isLoggedIn treats null and blank alike as logged out.
     */
    var token: String?
        get() = sp.getString("token", null); set(v) { sp.edit().putString("token", v).apply() }
    /**
     * The elvis repeats the default only to give a non-null type.
     */
    var baseUrl: String
        get() = sp.getString("base_url", "https://api.pos-backend.example/v1") ?: "https://api.pos-backend.example/v1"
        set(v) { sp.edit().putString("base_url", v).apply() }
    /**
     * 0 means no object chosen yet. This id is also embedded in the receipt counter keys.
     */
    var objekatId: Int
        get() = sp.getInt("objekat_id", 0); set(v) { sp.edit().putInt("objekat_id", v).apply() }
    /**
     * Defaults to true when never stored, so a fresh install treats the object as cash-based.
     */
    var objekatGotovinski: Boolean
        get() = sp.getBoolean("objekat_gotovinski", true); set(v) { sp.edit().putBoolean("objekat_gotovinski", v).apply() }
    var operatorId: Int
        get() = sp.getInt("operator_id", 0); set(v) { sp.edit().putInt("operator_id", v).apply() }

    /**
     * Stored under "theme_mode2" but exported as "theme_mode". This is the one key that clear()
     * preserves.
     */
    var themeMode: Int
        get() = sp.getInt("theme_mode2", 0); set(v) { sp.edit().putInt("theme_mode2", v).apply() }
    var scanMode: Boolean
        get() = sp.getBoolean("scan_mode", false); set(v) { sp.edit().putBoolean("scan_mode", v).apply() }
    var uiScale: Float
        get() = sp.getFloat("ui_scale", 1.0f); set(v) { sp.edit().putFloat("ui_scale", v).apply() }
    var catScale: Float
        get() = sp.getFloat("cat_scale", 1.0f); set(v) { sp.edit().putFloat("cat_scale", v).apply() }
    /** Veličina teksta u kategorijama (sp). */
    var catFontSp: Int
        get() = sp.getInt("cat_font_sp", 12); set(v) { sp.edit().putInt("cat_font_sp", v).apply() }
    /** Broj kolona kategorija na ekranu. */
    var catColumns: Int
        get() = sp.getInt("cat_columns", 0); set(v) { sp.edit().putInt("cat_columns", v).apply() }
    /** Način unosa; podrazumijevano prati scanMode ("scanner" ili "categories"). */
    var entryMode: String
        get() = sp.getString("entry_mode", if (scanMode) "scanner" else "categories") ?: "categories"
        set(v) { sp.edit().putString("entry_mode", v).apply() }
    /** Način unosa na kasi: zapamćen na uređaju, inače podrazumijevani način firme (default_unos). */
    fun entryMode(firma: String?): String = if (sp.contains("entry_mode")) entryMode else firma?.ifBlank { null } ?: entryMode

    // Štampač
    var printerType: String
        get() = sp.getString("printer_type", "none") ?: "none"
        set(v) { sp.edit().putString("printer_type", v).apply() }
    /**
     * Null when no printer has been chosen. The JSON export writes it as an empty string.
     */
    var printerName: String?
        get() = sp.getString("printer_name", null); set(v) { sp.edit().putString("printer_name", v).apply() }
    var printerAddress: String?
        get() = sp.getString("printer_addr", null); set(v) { sp.edit().putString("printer_addr", v).apply() }
    /**
     * Paper width in millimetres, 58 by default.
     */
    var printerWidthMm: Int
        get() = sp.getInt("printer_width_mm", 58); set(v) { sp.edit().putInt("printer_width_mm", v).apply() }

    /**
     * Only the token decides this. Object and operator ids play no part.
     */
    val isLoggedIn get() = !token.isNullOrBlank()

    // dnevni fiskalni režim
    var dayOpen: Boolean
        get() = sp.getBoolean("day_open", false); set(v) { sp.edit().putBoolean("day_open", v).apply() }
    /**
     * An empty string means no day has been recorded yet.
     */
    var dayDate: String
        get() = sp.getString("day_date", "") ?: ""; set(v) { sp.edit().putString("day_date", v).apply() }
    /** Datum zadnjeg dana kojeg je korisnik zaključio. */
    var lastClosedDate: String
        get() = sp.getString("day_closed", "") ?: ""; set(v) { sp.edit().putString("day_closed", v).apply() }

    /** Aplikativna licenca (datum isteka). */
    var licencaDo: String
        get() = sp.getString("licenca_do", "") ?: ""; set(v) { sp.edit().putString("licenca_do", v).apply() }
    /** Zadnji dan kada je korisnik vidio pregled licence. */
    var licencaVidjenDan: String
        get() = sp.getString("licenca_vidjen_dan", "") ?: ""
        set(v) { sp.edit().putString("licenca_vidjen_dan", v).apply() }

    /** ISO vrijeme zadnjeg izdatog računa. */
    var lastReceiptIso: String
        get() = sp.getString("last_rcpt_iso", "") ?: ""; set(v) { sp.edit().putString("last_rcpt_iso", v).apply() }
    /** Pouzdano ISO vrijeme. */
    var trustedIso: String
        get() = sp.getString("trusted_iso", "") ?: ""; set(v) { sp.edit().putString("trusted_iso", v).apply() }

    /** Auto-lock timeout u sekundama. */
    var lockTimeoutSec: Int
        get() = sp.getInt("lock_timeout_sec", 60); set(v) { sp.edit().putInt("lock_timeout_sec", v).apply() }
    /** Jezik aplikacije. */
    var appLang: String
        get() = sp.getString("app_lang", "") ?: ""; set(v) { sp.edit().putString("app_lang", v).apply() }

    /** Da li su podešavanja već vraćena sa servera. */
    var settingsRestored: Boolean
        get() = sp.getBoolean("settings_restored", false); set(v) { sp.edit().putBoolean("settings_restored", v).apply() }

    /** Prenosiva podešavanja kao JSON. */
    fun settingsToJson(): String = JSONObject().apply {
        // Key names here must match the ones applySettingsJson checks, including "theme_mode" for
        // the value stored as theme_mode2.
        put("theme_mode", themeMode)
        put("scan_mode", scanMode)
        // Floats are written as Double, and applySettingsJson reads them back with optDouble and
        // narrows them to Float.
        put("ui_scale", uiScale.toDouble())
        put("cat_scale", catScale.toDouble())
        put("cat_font_sp", catFontSp)
        put("cat_columns", catColumns)
        put("entry_mode", entryMode)
        put("printer_type", printerType)
        // A null is exported as "", and applySettingsJson turns a blank value back into null.
        put("printer_name", printerName ?: "")
        put("printer_addr", printerAddress ?: "")
        put("printer_width_mm", printerWidthMm)
        put("lock_timeout_sec", lockTimeoutSec)
        put("app_lang", appLang)
    }.toString()

    fun applySettingsJson(json: String) {
        // If the JSON cannot be parsed, the method returns early and every setting stays as it is.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        // Each key is applied only when present, so a partial JSON changes only those settings. If
        // a value cannot be converted, optInt falls back to the current value, which is written
        // back unchanged.
        if (o.has("theme_mode")) themeMode = o.optInt("theme_mode", themeMode)
        if (o.has("scan_mode")) scanMode = o.optBoolean("scan_mode", scanMode)
        if (o.has("ui_scale")) uiScale = o.optDouble("ui_scale", uiScale.toDouble()).toFloat()
        if (o.has("cat_scale")) catScale = o.optDouble("cat_scale", catScale.toDouble()).toFloat()
        if (o.has("cat_font_sp")) catFontSp = o.optInt("cat_font_sp", catFontSp)
        if (o.has("cat_columns")) catColumns = o.optInt("cat_columns", catColumns)
        // A blank entry_mode is ignored. Writing a non-blank one creates the "entry_mode" key, so
        // entryMode(firma) then stops using the firm's default.
        if (o.has("entry_mode")) o.optString("entry_mode").takeIf { it.isNotBlank() }?.let { entryMode = it }
        // optString returns the stored text as is, so an empty printer_type is written as empty,
        // not as "none".
        if (o.has("printer_type")) printerType = o.optString("printer_type", printerType)
        // A present but blank name clears the stored name to null instead of keeping the old one.
        if (o.has("printer_name")) printerName = o.optString("printer_name").takeIf { it.isNotBlank() }
        if (o.has("printer_addr")) printerAddress = o.optString("printer_addr").takeIf { it.isNotBlank() }
        if (o.has("printer_width_mm")) printerWidthMm = o.optInt("printer_width_mm", printerWidthMm)
        if (o.has("lock_timeout_sec")) lockTimeoutSec = o.optInt("lock_timeout_sec", lockTimeoutSec)
        // jezik se preuzima samo ako lokalno još nije postavljen
        if (o.has("app_lang") && appLang.isBlank()) appLang = o.optString("app_lang", "")
    }

    // ===== Fiskalni sertifikati (dva: za gotovinski i za bezgotovinski račun) =====
    private fun b64(name: String): java.io.File = java.io.File(ctx.filesDir, name)

    /**
     * Returns "" when the file is missing. A blank value deletes the file. Write or delete
     * failures are swallowed, so the getter may still return the previous certificate.
     */
    var fiscalCert: String // gotovinski sertifikat (base64)
        get() = b64("fiscal_cert.b64").takeIf { it.exists() }?.readText() ?: ""
        set(v) { runCatching { if (v.isBlank()) b64("fiscal_cert.b64").delete() else b64("fiscal_cert.b64").writeText(v) } }
    /**
     * Password of the cash certificate. saveFiscal always writes it together with the certificate.
     */
    var fiscalCertPass: String
        get() = sp.getString("fisc_pass", "") ?: ""; set(v) { sp.edit().putString("fisc_pass", v).apply() }

    var fiscalPib: String
        get() = sp.getString("fisc_pib", "") ?: ""; set(v) { sp.edit().putString("fisc_pib", v).apply() }
    var fiscalKodSofta: String
        get() = sp.getString("fisc_softa", "") ?: ""; set(v) { sp.edit().putString("fisc_softa", v).apply() }
    /** true ako su sertifikati zvanični, false ako su demo. */
    var fiscalZvanicno: Boolean
        get() = sp.getBoolean("fisc_zvanicno", false); set(v) { sp.edit().putBoolean("fisc_zvanicno", v).apply() }

    private fun b64n(name: String): java.io.File = java.io.File(ctx.filesDir, name)
    /**
     * Same file-backed pattern as fiscalCert, but a separate file for the non-cash certificate.
     */
    var fiscalCertNc: String // bezgotovinski sertifikat (base64)
        get() = b64n("fiscal_cert_nc.b64").takeIf { it.exists() }?.readText() ?: ""
        set(v) { runCatching { if (v.isBlank()) b64n("fiscal_cert_nc.b64").delete() else b64n("fiscal_cert_nc.b64").writeText(v) } }
    var fiscalCertNcPass: String // lozinka bezgotovinskog sertifikata
        get() = sp.getString("fisc_nc_pass", "") ?: ""; set(v) { sp.edit().putString("fisc_nc_pass", v).apply() }

    /**
     * Each slot falls back to the other certificate. Example: certCash="A" and cert="" gives both
     * the cash and non-cash slots "A" with certCashPass. When both are blank, stored certificates
     * and passwords stay, but PIB, software code and zvanicno are always overwritten.
     */
    fun saveFiscal(b: FiscalBundle) {
        // GOTOVINSKI: certCash, a ako ga nema, cert.
        val gotP12  = if (b.certCash.isNotBlank()) b.certCash else b.cert
        // The password follows the same choice as the certificate, so each certificate stays
        // paired with its own password.
        val gotPass = if (b.certCash.isNotBlank()) b.certCashPass else b.certPass
        if (gotP12.isNotBlank()) { fiscalCert = gotP12; fiscalCertPass = gotPass }
        // BEZGOTOVINSKI: cert, a ako ga nema, certCash.
        val ncP12  = if (b.cert.isNotBlank()) b.cert else b.certCash
        val ncPass = if (b.cert.isNotBlank()) b.certPass else b.certCashPass
        // Both fields are written together, so the non-cash certificate and its password always
        // come from the same source.
        if (ncP12.isNotBlank()) { fiscalCertNc = ncP12; fiscalCertNcPass = ncPass }
        fiscalPib = b.pib; fiscalKodSofta = b.kodSofta
        fiscalZvanicno = b.zvanicno
    }
    /**
     * Checks only the cash certificate. A device holding only a non-cash one reports false.
     */
    val hasFiscalCert get() = fiscalCert.isNotBlank()

    // brojač računa po objektu i godini
    fun nextOrdinal(objekatId: Int, year: Int, gotovinski: Boolean = true): Int {
        // bezgotovinski račun ima zaseban brojač
        val k = (if (gotovinski) "ord_" else "ordbg_") + objekatId + "_" + year
        // Key form: "ord_<object>_<year>" for cash, "ordbg_<object>_<year>" for non-cash. A
        // missing key starts at 0, so the first number is 1. A stored 41 becomes 42, which is
        // written and returned.
        val next = sp.getInt(k, 0) + 1
        sp.edit().putInt(k, next).apply(); return next
    }
    // uskladi s brojem najvišeg računa koji je server zabilježio (samo ako je veći)
    fun seedOrdinal(objekatId: Int, year: Int, serverLast: Int, gotovinski: Boolean = true) {
        val k = (if (gotovinski) "ord_" else "ordbg_") + objekatId + "_" + year
        // Only raises the counter. With 40 stored, serverLast 45 sets 45 and the next nextOrdinal
        // returns 46. With serverLast 30, the counter stays at 40.
        if (serverLast > sp.getInt(k, 0)) sp.edit().putInt(k, serverLast).apply()
    }
    // vrati brojač unazad, ali samo ako je dati broj još posljednji izdati
    fun rollbackOrdinal(objekatId: Int, year: Int, broj: Int, gotovinski: Boolean = true) {
        val k = (if (gotovinski) "ord_" else "ordbg_") + objekatId + "_" + year
        // Steps back only when broj is still the latest issued. Counter 42 with broj 42 becomes
        // 41. With broj 41 the counter stays 42, so a number is reissued only if nothing came
        // after it.
        if (sp.getInt(k, 0) == broj) sp.edit().putInt(k, broj - 1).apply()
    }

    // ===== Bootstrap =====
    private val bootFile get() = java.io.File(ctx.filesDir, "bootstrap.json")
    /**
     * Write failures are swallowed. Callers can check hasBootstrap or loadBootstrap afterwards.
     */
    fun saveBootstrap(json: String) { runCatching { bootFile.writeText(json) } }
    fun loadBootstrap(): String? = if (bootFile.exists()) bootFile.readText() else null
    /**
     * Checks only that the file exists, not that its content is valid JSON.
     */
    fun hasBootstrap(): Boolean = bootFile.exists()
    fun clearBootstrap() { runCatching { bootFile.delete() } }

    // ===== Pending receipts (offline, jsonl) =====
    private val rcptFile get() = java.io.File(ctx.filesDir, "receipts_pending.jsonl")
    /**
     * Each receipt is one JSON line; json must not contain a newline or it will split into two
     * records. Returns false when the line could not be written.
     */
    fun appendReceipt(json: String): Boolean = runCatching { rcptFile.appendText(json + "\n") }.isSuccess
    /**
     * Blank lines are skipped here and in receiptLines, so the count matches receiptLines().size.
     */
    fun pendingReceiptsCount(): Int =
        if (!rcptFile.exists()) 0 else rcptFile.readLines().count { it.isNotBlank() }
    fun receiptLines(): List<String> =
        if (!rcptFile.exists()) emptyList() else rcptFile.readLines().filter { it.isNotBlank() }
    /** Unikat iz linije (local_uid) — za uparivanje pri ažuriranju. */
    private fun lineUid(line: String): String =
        runCatching { JSONObject(line).optString("local_uid") }.getOrDefault("")
    /** Zamijeni liniju s datim local_uid. */
    fun replaceReceipt(localUid: String, newJson: String) {
        if (!rcptFile.exists()) return
        // lineUid returns "" for lines that don't parse or lack local_uid, so such lines match
        // only an empty localUid. Every matching line is replaced, not just the first.
        val lines = rcptFile.readLines().filter { it.isNotBlank() }
            .map { if (lineUid(it) == localUid) newJson else it }
        // The file is rewritten with blank lines dropped. newJson must be a single line, as in
        // appendReceipt, or it becomes two records.
        runCatching { rcptFile.writeText(lines.joinToString("\n") + "\n") }
    }
    /** Ukloni liniju za dati local_uid. */
    fun removeReceipt(localUid: String) {
        if (!rcptFile.exists()) return
        // Drops every line with this uid. When none remain, the file is deleted, so
        // pendingReceiptsCount returns 0 through its not-exists branch.
        val keep = rcptFile.readLines().filter { it.isNotBlank() && lineUid(it) != localUid }
        runCatching { if (keep.isEmpty()) rcptFile.delete() else rcptFile.writeText(keep.joinToString("\n") + "\n") }
    }

    /**
     * Ukloni čekajuće (offline) INICIJALNE depozite za datum+objekat.
     * Vraća true ako je nešto uklonjeno.
     */
    fun dropPendingInitialDeposit(forDate: String, objekatId: Int): Boolean {
        // Without the file there is nothing to drop, so it returns false without creating it.
        if (!rcptFile.exists()) return false
        val lines = rcptFile.readLines().filter { it.isNotBlank() }
        val kept = lines.filter { line ->
            val j = runCatching { JSONObject(line) }.getOrNull() ?: return@filter true
            // Only records whose kind is "deposit" and whose operation is "INITIAL" qualify. Sales
            // and other deposit operations are always kept.
            val isInitial = j.optString("kind") == "deposit" && j.optString("operation") == "INITIAL"
            // Compares the first ten characters of vrijeme, so "YYYY-MM-DDThh:mm:ss" yields
            // "YYYY-MM-DD". forDate must use that same format.
            val sameDay = j.optString("vrijeme").take(10) == forDate
            // A missing objekat_id reads as 0, so such a record matches only when objekatId is 0.
            val sameObj = j.optInt("objekat_id") == objekatId
            !(isInitial && sameDay && sameObj)   // zadrži sve osim tog pending inicijalnog
        }
        // When nothing matched, the file is left untouched and false is returned.
        if (kept.size == lines.size) return false
        runCatching { if (kept.isEmpty()) rcptFile.delete() else rcptFile.writeText(kept.joinToString("\n") + "\n") }
        // Reports true once matches were found, even if the rewrite inside runCatching failed.
        return true
    }

    // ===== Offline dnevne šifre =====
    fun saveOfflineKodovi(json: String) { sp.edit().putString("offline_kodovi", json).apply() }
    /** Lista parova (datum, kod), bez praznih. */
    fun offlineKodovi(): List<Pair<String, String>> = runCatching {
        // A parse error or a non-object element makes runCatching return an empty list. Entries
        // missing datum or kod are dropped by the filter.
        val a = org.json.JSONArray(sp.getString("offline_kodovi", "[]") ?: "[]")
        (0 until a.length()).map { val o = a.getJSONObject(it); o.optString("datum") to o.optString("kod") }
            .filter { it.first.isNotBlank() && it.second.isNotBlank() }
    }.getOrDefault(emptyList())

    /** Dan kada je uređaj otključan u offline režimu. */
    var offlineOtkljucanDan: String
        get() = sp.getString("offline_otkljucan_dan", "") ?: ""
        set(v) { sp.edit().putString("offline_otkljucan_dan", v).apply() }

    // Offline operativni log (JSONL).
    private val offLogFile get() = java.io.File(ctx.filesDir, "offline_log.jsonl")
    /**
     * One JSON value per line, and write failures are swallowed. offlineLogLines skips blank
     * lines.
     */
    fun appendOfflineLog(json: String) { runCatching { offLogFile.appendText(json + "\n") } }
    fun offlineLogLines(): List<String> =
        if (!offLogFile.exists()) emptyList() else offLogFile.readLines().filter { it.isNotBlank() }
    /**
     * Deleting the file empties the log. The next append creates it again.
     */
    fun clearOfflineLog() { runCatching { offLogFile.delete() } }

    // keš liste računa
    private val invCacheFile get() = java.io.File(ctx.filesDir, "invoices_cache.json")
    /**
     * Stores the raw JSON as given. loadInvoicesCache returns null when the file is missing or
     * unreadable.
     */
    fun saveInvoicesCache(json: String) { runCatching { invCacheFile.writeText(json) } }
    fun loadInvoicesCache(): String? =
        if (invCacheFile.exists()) runCatching { invCacheFile.readText() }.getOrNull() else null

    // Dnevni journal (JSONL); svaki zapis nosi local_uid.
    private val dayJournalFile get() = java.io.File(ctx.filesDir, "day_journal.jsonl")
    /**
     * Same JSON-lines format as the receipt file, matched by local_uid through lineUid.
     */
    fun appendDayJournal(json: String) { runCatching { dayJournalFile.appendText(json + "\n") } }
    fun dayJournalLines(): List<String> =
        if (!dayJournalFile.exists()) emptyList() else dayJournalFile.readLines().filter { it.isNotBlank() }
    fun clearDayJournal() { runCatching { dayJournalFile.delete() } }
    /** Zamijeni zapis s datim local_uid. */
    fun replaceDayJournal(localUid: String, newJson: String) {
        // Unlike replaceReceipt, a blank localUid returns at once, so records without a uid are
        // never replaced.
        if (!dayJournalFile.exists() || localUid.isBlank()) return
        val lines = dayJournalFile.readLines().filter { it.isNotBlank() }
            .map { if (lineUid(it) == localUid) newJson else it }
        runCatching { dayJournalFile.writeText(lines.joinToString("\n") + "\n") }
    }

    // ===== Lokalna kopija KUPACA =====
    private val kupciFile get() = java.io.File(ctx.filesDir, "kupci_local.json")
    /**
     * A missing file, bad JSON or a non-object element all yield an empty list.
     */
    fun loadLocalKupci(): List<Kupac> = runCatching {
        if (!kupciFile.exists()) return@runCatching emptyList<Kupac>()
        val a = org.json.JSONArray(kupciFile.readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // Missing text fields become "". A missing country defaults to "MNE", and a missing id
            // to 0.
            Kupac(o.optInt("id"), o.optString("naziv"), o.optString("pib"), o.optString("adresa"),
                o.optString("grad"), o.optString("drzava", "MNE"), o.optString("email"), o.optString("telefon"))
        }
    }.getOrDefault(emptyList())
    /**
     * Field names must match the ones loadLocalKupci reads. The whole file is replaced with this
     * list.
     */
    fun saveLocalKupci(list: List<Kupac>) {
        val a = org.json.JSONArray()
        list.forEach { k -> a.put(JSONObject().put("id", k.id).put("naziv", k.naziv)
            .put("pib", k.pib).put("adresa", k.adresa).put("grad", k.grad).put("drzava", k.drzava)
            .put("email", k.email).put("telefon", k.telefon)) }
        runCatching { kupciFile.writeText(a.toString()) }
    }

    // ===== Email podešavanja =====
    fun loadEmailSettings(): EmailSettings? = sp.getString("email_settings", null)?.let { s ->
        runCatching {
            // Missing port defaults to 587 and security to "tls". Unparsable JSON makes
            // loadEmailSettings return null.
            val o = JSONObject(s)
            EmailSettings(o.optString("server"), o.optInt("port", 587), o.optString("security", "tls"),
                o.optString("user"), o.optString("pass"), o.optString("potpis"), o.optString("bcc"))
        }.getOrNull()
    }
    fun saveEmailSettings(e: EmailSettings) {
        // Keys must match the ones loadEmailSettings reads.
        val o = JSONObject().put("server", e.server).put("port", e.port).put("security", e.security)
            .put("user", e.user).put("pass", e.pass).put("potpis", e.potpis).put("bcc", e.bcc)
        sp.edit().putString("email_settings", o.toString()).apply()
    }

    /** Briše podešavanja (osim teme), bootstrap, pending račune, gotovinski sertifikat i lokalne kupce. */
    fun clear() {
        // The theme is read before clearing. Editor.clear() takes effect before the puts of the
        // same edit, so the theme survives.
        val theme = themeMode
        sp.edit().clear().putInt("theme_mode2", theme).apply()
        // Each deletion is wrapped on its own, so one failure does not stop the rest.
        runCatching { bootFile.delete() }
        runCatching { rcptFile.delete() }
        runCatching { b64("fiscal_cert.b64").delete() }
        runCatching { kupciFile.delete() }
    }
}
