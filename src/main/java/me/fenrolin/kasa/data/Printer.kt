/*
 * Lays out receipts and reports as fixed-width text for thermal paper and sends that text to the
 * configured printer. receipt, report and localPresjek compose lines with center and lineLR, using
 * a column count from cols. Some lines end in "]]", and escPos turns each of those into printer
 * commands or a QR raster. print chooses a path from prefs.printerType: ESC/POS bytes or image
 * chunks over Bluetooth, another printer object, or a text preview. Bluetooth jobs share btSock
 * and btSockAddr under btLock, and each job opens a new connection and closes it after the last
 * chunk is sent.
 */
package me.fenrolin.kasa.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Printer {
    private val SPP_UUID: UUID by lazy { UUID.fromString("") }
    private const val TAG = "FKPrint"
    /**
     * Trenutna BT (SPP) veza i adresa stampaca. Veza se otvara za svaku stampu
     * i zatvara odmah posle nje.
     */
    internal var btSock: BluetoothSocket? = null
    /**
     * Address of the device btSock was opened to. It is set right after the connection succeeds
     * and is cleared together with the socket in zatvoriBt.
     */
    internal var btSockAddr: String? = null
    /**
     * printBluetooth holds this coroutine Mutex for a whole job, so two jobs cannot interleave
     * writes on the shared socket fields. A kotlinx Mutex is not reentrant, so code that already
     * holds it must not call lock again, or it will suspend forever.
     */
    internal val btLock = Mutex()
    fun receipt(firma: Firma?, objekat: Objekat?, operater: String, datetime: String,
                itemsJson: String, total: String, payment: String,
                qrData: String? = null, widthMm: Int = 58,
                ikof: String? = null, jikr: String? = null,
                kupac: String? = null, kupacPib: String? = null,
                operaterKod: String? = null, brojRacuna: String? = null,
                storno: Boolean = false,
                lang: AppLang = AppLang.SR,
                duplicate: Boolean = false,
                dupTime: String? = null,
                avansRef: String? = null, avansIznos: Double = 0.0): String {
        // Broj znakova u redu zavisi od sirine papira.
        val w = cols(widthMm)
        // Counts the items for the "Broj stavki na racunu" line at the bottom. Invalid JSON gives
        // 0 here instead of throwing, which matches the tolerant parsing used further down.
        val n = try { JSONArray(itemsJson).length() } catch (e: Throwable) { 0 }
        return buildString {
            // Prints the company name, or a localized fallback when firma is null or has no name.
            // The following header lines are printed only when their values are non-blank.
            appendLine(center(firma?.name ?: rL(lang,"") , w))
            firma?.pib?.takeIf{it.isNotBlank()}?.let { appendLine(center("" + it, w)) }
            firma?.pdv?.takeIf{it.isNotBlank()}?.let { appendLine(center("" + it, w)) }
            objekat?.name?.takeIf { it.isNotBlank() }?.let { appendLine(center(it, w)) }
            objekat?.adresa?.takeIf { it.isNotBlank() }?.let { appendLine(center(it, w)) }
            appendLine(center(rL(lang,"Operater") + ": " + operater, w))
            operaterKod?.takeIf { it.isNotBlank() }?.let { appendLine(center(rL(lang,"Kod operatera") + ": " + it, w)) }
            appendLine(center(datetime, w))
            // Naslov tipa dokumenta + broj racuna
            val oblik = if (storno) rL(lang,"") else rL(lang,"")
            // Adds a leading space only when a receipt number exists, so the title carries no
            // stray space when there is none.
            val broj = brojRacuna?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
            appendLine()
            // The "]]" suffix tags this line for escPos. escPos strips the tag and wraps the text
            // in printer commands. The blank lines before and after set the title apart.
            appendLine("" + center(oblik + broj, w) + "]]")
            appendLine()
            // Kopija racuna: zaglavlje "DUPLIKAT" i vrijeme ponovne stampe
            if (duplicate) {
                // Printed only for reprints. The reprint time line appears only when dupTime is
                // non-blank.
                appendLine("" + center(rL(lang,"DUPLIKAT"), w) + "]]")
                dupTime?.takeIf { it.isNotBlank() }?.let { appendLine(center(rL(lang,"Štampano") + ": " + it, w)) }
                appendLine()
            }
            if (!kupac.isNullOrBlank()) {
                // Cuts the buyer name to w - 7 characters, leaving room for a seven-character
                // label such as "Kupac: ". For example, at 32 columns the name keeps 25
                // characters. center still truncates the whole line to w.
                appendLine(center(rL(lang,"Kupac") + ": " + kupac.take(w - 7), w))
                kupacPib?.takeIf { it.isNotBlank() }?.let { appendLine(center(rL(lang,"") + ": " + it, w)) }
            }
            appendLine("-".repeat(w))
            // Only 48-column paper gets the longer header. On 32-column paper the shorter header
            // keeps the label and IZNOS on one line.
            appendLine(lineLR(rL(lang,if (w >= 48) "NAZIV STAVKE / Kolicina x Cijena" else "NAZIV / Kolicina x Cijena"), rL(lang,"IZNOS"), w))
            appendLine("-".repeat(w))
            try {
                val arr = JSONArray(itemsJson)
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    // Item names are cut to the paper width. The optional description is split
                    // into chunks of w - 2 characters and indented by two spaces, so every chunk
                    // fits. For example, at 32 columns a 45-character description prints as 30
                    // characters and then 15.
                    appendLine(it.optString("name").take(w))
                    it.optString("opis").trim().let { op ->
                        if (op.isNotBlank()) op.chunked(w - 2).forEach { s -> appendLine("  $s") }
                    }
                    // qty and price come from optString, so missing keys print as empty text. The
                    // line total is right-aligned by lineLR.
                    val left = "  ${it.optString("qty")}${it.optString("price")}"
                    appendLine(lineLR(left, it.optString("line_total"), w))
                    // The discount line appears only for a positive discount_pct. num prints whole
                    // values without decimals, so 10.0 shows as "10".
                    val dpct = it.optDouble("discount_pct", 0.0)
                    if (dpct > 0) appendLine("  " + rL(lang,"popust") + " -${num(dpct)}%")
                }
            } catch (e: Throwable) { /* ne ruse stampu zbog losih stavki */ }
            appendLine("-".repeat(w))
            // Rekap poreza po stopama: ukupna osnovica, porez po stopi i ukupan porez
            // (racunato iz tax_rate i line_total stavki)
            val rekap = taxRecap(itemsJson)
            if (rekap.isNotEmpty()) {
                // The base line sums the base over all rates. The tax lines below show each rate
                // separately, and the last line repeats their sum.
                appendLine(lineLR(rL(lang,"Osnovica") + ":", money(rekap.values.sumOf { it.first }), w))
                for ((stopa, ov) in rekap.toSortedMap(compareByDescending { it })) {
                    appendLine(lineLR(rL(lang,"") + " ${num(stopa)}%:", money(ov.second), w))
                }
                appendLine(lineLR(rL(lang,"") + ":", money(rekap.values.sumOf { it.second }), w))
                appendLine("-".repeat(w))
            }
            // Rekap popusta: bruto (cijena x kolicina) minus zbir iznosa stavki.
            // Ispisuje se samo kad postoji popust.
            var gross = 0.0; var net = 0.0
            try {
                val arr = JSONArray(itemsJson)
                for (i in 0 until arr.length()) {
                    val a = arr.getJSONObject(i)
                    val pr = a.optString("price").replace(',', '.').toDoubleOrNull() ?: 0.0
                    val qt = a.optString("qty").replace(',', '.').toDoubleOrNull() ?: 0.0
                    val lt = a.optString("line_total").replace(',', '.').toDoubleOrNull() ?: 0.0
                    gross += pr * qt
                    net += lt
                }
            } catch (e: Throwable) { /* lose stavke - rekap od onoga sto je procitano */ }
            val uk = gross - net
            // The 0.005 threshold ignores floating-point noise below half a cent. The gross and
            // discount lines are printed only when a real discount exists.
            if (uk > 0.005) {
                appendLine(lineLR(rL(lang,"") + ":", money(gross), w))
                appendLine(lineLR(rL(lang,"Popust") + ":", "-" + money(uk), w))
            }
            appendLine(lineLR(rL(lang,""), total.replace("", "").trim(), w))
            // The payment value itself is passed through rL as a localization key, so the stored
            // payment code prints in the chosen language.
            appendLine(rL(lang,"Placanje") + ": " + rL(lang,payment))
            // Avans: referenca i iznos avansa, pa iznos za uplatu (ukupno - avans)
            if (!avansRef.isNullOrBlank() && avansIznos > 0.005) {
                appendLine(lineLR(rL(lang,"AVANS") + " ($avansRef)", "-" + money(avansIznos), w))
                val ukupno = total.replace("", "").trim().replace(',', '.').toDoubleOrNull() ?: 0.0
                appendLine(lineLR(rL(lang,"ZA UPLATU") + ":", money(ukupno - avansIznos), w))
            }
            appendLine(rL(lang,"Broj stavki na racunu") + ": " + n)
            appendLine("-".repeat(w))
            // Oznaka PJ/uredjaj/racun/ENU iz broja racuna ("uredjaj/racun")
            val pj = objekat?.pj ?: ""
            val enu = objekat?.enu ?: ""
            if (!brojRacuna.isNullOrBlank() && pj.isNotBlank() && enu.isNotBlank()) {
                // Expects brojRacuna in the form "device/receipt". Segments after the second are
                // ignored, and the combined PJ/device/receipt/ENU line is printed only when all
                // four parts are non-blank.
                val parts = brojRacuna.split("/")
                val uredjaj = parts.getOrNull(0)?.trim() ?: ""
                val racune = parts.getOrNull(1)?.trim() ?: ""
                if (uredjaj.isNotBlank() && racune.isNotBlank()) {
                    appendLine(center("$pj/$uredjaj/$racune/$enu", w))
                }
            }
            // This line is printed when either pj or enu is present, independent of whether the
            // combined line above was printed.
            if (pj.isNotBlank() || enu.isNotBlank()) appendLine(center("" + pj + "" + enu, w))
            if (!ikof.isNullOrBlank()) appendLine("" + ikof + "]]")
            if (!jikr.isNullOrBlank()) appendLine("" + jikr + "]]")
            // Offline banner (samo kad nema JIKR-a)
            if (jikr.isNullOrBlank()) {
                appendLine("-".repeat(w))
                appendLine(center(rL(lang,"RACUN JE IZDAT U"), w))
                appendLine(center(rL(lang,"OFFLINE REZIMU RADA"), w))
            }
            appendLine(center("pos.example", w))
            // QR na kraju; bez qrData nema QR-a.
            if (!qrData.isNullOrBlank()) {
                appendLine()
                appendLine("" + qrData + "]]")
            }
        }
    }

    // Lokalizacija stampanih tekstova preko Loc.t()
    private fun rL(lang: AppLang, key: String) = Loc.t(key, lang)

    /**
     * Izvjestaj iz serverskog JSON-a; "presjek" daje PRESJEK STANJA (X).
     */
    fun report(j: JSONObject, type: String, widthMm: Int, operater: String, operaterKod: String?,
               datetime: String,
               /** Lokalni (nesinhronizovani) racuni, u bloku offline rezima rada. */
               pendingCount: Int = 0, pendingIznos: Double = 0.0,
               pendingPorez: Double = 0.0,
               lang: AppLang = AppLang.SR): String {
        // Builds a server-side report from the JSON j: header, title chosen by type, per-rate
        // blocks, totals, receipt-count blocks, payment breakdown, cash calculation, optional
        // informational section and footer. Missing nested objects fall back to 0 through ?:.
        // pendingCount, pendingIznos and pendingPorez are not taken from j but passed in by the
        // caller for the offline block.
        val w = cols(widthMm)
        return buildString {
            // optJSONObject returns null for absent objects, and optString returns empty text for
            // absent keys. Header lines from missing data are therefore skipped by the isNotBlank
            // checks.
            val firma = j.optJSONObject("firma"); val objekat = j.optJSONObject("objekat")
            firma?.optString("")?.takeIf { it.isNotBlank() }?.let { appendLine(center(it, w)) }
            firma?.optString("adresa")?.takeIf { it.isNotBlank() }?.let { appendLine(center(it, w)) }
            firma?.optString("")?.takeIf { it.isNotBlank() }?.let { appendLine(center("" + it, w)) }
            appendLine()
            // type selects the title. "presjek" gives the X report, a second listed value gives a
            // two-line title, and every other value falls to the else branch.
            when (type) {
                "presjek" -> appendLine(center(rL(lang,"PRESJEK STANJA (X)"), w))
                "" -> {
                    appendLine(center(rL(lang,""), w))
                    appendLine(center(rL(lang,""), w))
                }
                else -> appendLine(center(rL(lang,""), w))
            }
            appendLine("-".repeat(w))
            // VRIJEDNOST is a local helper. It localizes the label through rL and right-aligns the
            // value at width w, appending to this builder.
            fun VRIJEDNOST(l: String, v: String) { appendLine(lineLR(rL(lang,l), v, w)) }
            // Poslovni prostor i datumi
            objekat?.optString("")?.takeIf { it.isNotBlank() }?.let { appendLine(center(it, w)) }
            objekat?.optString("adresa")?.takeIf { it.isNotBlank() }?.let { appendLine(center(it, w)) }
            VRIJEDNOST("", objekat?.optString("") ?: "")
            VRIJEDNOST("", objekat?.optString("") ?: "")
            appendLine("-".repeat(w))
            appendLine(center(rL(lang,"") + ": " + dmy(j.optString("")) + "", w))
            appendLine(center(rL(lang,"") + ": " + dmy(j.optString("")) + "", w))
            appendLine("-".repeat(w))
            // Po poreskim stopama
            j.optJSONArray("stope")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val s = arr.getJSONObject(i)
                    appendLine(center(rL(lang,"PORESKA STOPA") + " = " + num(s.optDouble("rate")) + "%", w))
                    VRIJEDNOST("OSNOVICA", money(s.optDouble("osnovica")))
                    VRIJEDNOST("IZNOS POREZA", money(s.optDouble("")))
                    VRIJEDNOST("PROMET", money(s.optDouble("promet")))
                    appendLine("-".repeat(w))
                }
            }
            val ukupnoP = j.optJSONObject("")
            appendLine(center(rL(lang,""), w))
            VRIJEDNOST("BROJ RACUNA", j.optInt("broj_racuna").toString())
            // The ?: 0.0 fallback covers only a missing object. If the object exists but lacks the
            // key, optDouble still yields NaN.
            VRIJEDNOST("OSNOVICA", money(ukupnoP?.optDouble("osnovica") ?: 0.0))
            VRIJEDNOST("POREZ", money(ukupnoP?.optDouble("") ?: 0.0))
            VRIJEDNOST("PROMET", money(ukupnoP?.optDouble("promet") ?: 0.0))
            appendLine("-".repeat(w))
            // blok prints a titled group with a count, turnover and tax. It is used three times so
            // the server, offline and order groups share one layout.
            fun blok(naslov: String, broj: Int, prom: Double, por: Double) {
                appendLine(center(rL(lang,naslov), w))
                VRIJEDNOST("BROJ RACUNA", broj.toString())
                VRIJEDNOST("PROMET", money(prom))
                VRIJEDNOST("POREZ", money(por))
                appendLine("-".repeat(w))
            }
            val sf = j.optJSONObject("")
            blok("", sf?.optInt("broj") ?: 0, sf?.optDouble("promet") ?: 0.0, sf?.optDouble("") ?: 0.0)
            // These figures come from the caller's local count of unsynchronized receipts, not
            // from the server JSON.
            blok("RACUNI U OFFLINE REZIMU RADA", pendingCount, pendingIznos, pendingPorez)
            val order = j.optJSONObject("order")
            blok("RACUNI \"ORDER\"", order?.optInt("broj") ?: 0, order?.optDouble("promet") ?: 0.0, order?.optDouble("") ?: 0.0)
            // Promet po nacinu placanja
            val gotovina = j.optJSONObject("gotovina")
            val bezgot = j.optJSONObject("bezgotovina")
            val dep = j.optJSONObject("depozit")
            appendLine(center(rL(lang,"PROMET PO NACINU PLACANJA"), w))
            appendLine(center(rL(lang,"- GOTOVINSKI -"), w))
            VRIJEDNOST("1. BANKNOTE", money(gotovina?.optDouble("banknote") ?: 0.0))
            VRIJEDNOST("2. CARD", money(gotovina?.optDouble("card") ?: 0.0))
            VRIJEDNOST("3. ORDER", money(gotovina?.optDouble("order") ?: 0.0))
            VRIJEDNOST("4. OTHER-CASH", money(gotovina?.optDouble("other_cash") ?: 0.0))
            appendLine(center(rL(lang,"- BEZGOTOVINSKI -"), w))
            VRIJEDNOST("1. ORDER", money(bezgot?.optDouble("order") ?: 0.0))
            VRIJEDNOST("2. ADVANCE", money(bezgot?.optDouble("advance") ?: 0.0))
            VRIJEDNOST("3. ACCOUNT", money(bezgot?.optDouble("account") ?: 0.0))
            VRIJEDNOST("4. OTHER", money(bezgot?.optDouble("other") ?: 0.0))
            VRIJEDNOST("WITHDRAW (isplata)", money(dep?.optDouble("withdraw") ?: 0.0))
            appendLine("-".repeat(w))
            // Cash in the ENU is banknote turnover plus the initial deposit minus withdrawals. For
            // example, 50 + 100 − 20 = 130. The card/order and non-cash lines are shown for
            // information only and are not part of this sum.
            val cashIn = gotovina?.optDouble("banknote") ?: 0.0
            val deposit = dep?.optDouble("initial") ?: 0.0
            val withd = dep?.optDouble("withdraw") ?: 0.0
            appendLine(center(rL(lang,"KALKULACIJA GOTOVINE"), w))
            VRIJEDNOST("Inicijalni depozit", money(deposit))
            VRIJEDNOST("Promet gotovina", money(cashIn))
            VRIJEDNOST("Card + Order (cash)",
                money((gotovina?.optDouble("card") ?: 0.0) + (gotovina?.optDouble("order") ?: 0.0)))
            VRIJEDNOST("Non-cash promet",
                money((bezgot?.optDouble("advance") ?: 0.0) + (bezgot?.optDouble("account") ?: 0.0) + (bezgot?.optDouble("other") ?: 0.0)))
            VRIJEDNOST("", money(withd))
            VRIJEDNOST("GOTOVINA U ENU", money(cashIn + deposit - withd))
            appendLine("-".repeat(w))
            // Nefiskalni informativni podaci
            j.optJSONObject("informativni")?.let { inf ->
                val roba = inf.optJSONObject("roba"); val usluga = inf.optJSONObject("usluga")
                appendLine(center(rL(lang,"NEFISKALNI INFORMATIVNI PODACI"), w))
                appendLine(center(rL(lang,"- PROMET ROBA -"), w))
                VRIJEDNOST("OSNOVICA", money(roba?.optDouble("osnovica") ?: 0.0))
                VRIJEDNOST("POREZ", money(roba?.optDouble("") ?: 0.0))
                VRIJEDNOST("PROMET", money(roba?.optDouble("promet") ?: 0.0))
                appendLine(center(rL(lang,"- PROMET USLUGA -"), w))
                VRIJEDNOST("OSNOVICA", money(usluga?.optDouble("osnovica") ?: 0.0))
                VRIJEDNOST("POREZ", money(usluga?.optDouble("") ?: 0.0))
                VRIJEDNOST("PROMET", money(usluga?.optDouble("promet") ?: 0.0))
                appendLine("-".repeat(w))
            }
            // Zakljucak: datum/vrijeme, operater, kod, fiskalni dan
            VRIJEDNOST("DATUM/VRIJEME", datetime)
            // The operator name is cut to w - 10 characters so it fits beside its label on one
            // line.
            VRIJEDNOST("Operater", operater.take(w - 10))
            operaterKod?.takeIf { it.isNotBlank() }?.let { VRIJEDNOST("Kod operatera", it) }
            firma?.optString("")?.takeIf { it.isNotBlank() }?.let { VRIJEDNOST("", it) }
            // The fiscal day number is skipped for "periodicni" reports and whenever the value is
            // missing or not positive.
            if (type != "periodicni" && j.optInt("fiskalni_dan") > 0)
                VRIJEDNOST("REDNI BROJ FISK. DANA", j.optInt("fiskalni_dan").toString())
            appendLine()
            appendLine(center("pos.example", w))
        }
    }

    /**
     * Presjek stanja sa uredjaja (offline), iz lokalne agregacije racuna.
     */
    fun localPresjek(firma: Firma?, objekat: Objekat?, widthMm: Int, operater: String,
                     datetime: String, count: Int, total: Double,
                     byPayment: Map<String, Double>,
                     /** Po poreskoj stopi: stopa -> (osnovica, porez). */
                     stope: Map<Double, Pair<Double, Double>> = emptyMap(),
                     /** Inicijalni gotovinski depozit i promet gotovinom. */
                     depositInit: Double = 0.0, banknote: Double = 0.0,
                     lang: AppLang = AppLang.SR): String {
        // Builds an offline X report from totals the caller has already aggregated on the device.
        // There are no server fields, and the cash calculation has no withdrawal term. Labels and
        // payment keys are localized through lP.
        val w = cols(widthMm)
        return buildString {
            // Unlike receipt, the company and location names are printed whenever they are
            // non-null, even when blank.
            firma?.name?.let { appendLine(center(it, w)) }
            objekat?.name?.let { appendLine(center(it, w)) }
            appendLine()
            appendLine(center(lP(lang,"PRESJEK STANJA (X)"), w))
            appendLine(center(lP(lang,"SA UREDJAJA - OFFLINE"), w))
            lineP(w)
            appendLine(center(datetime, w))
            appendLine(lineLR(lP(lang,"Operater"), operater.take(w - 10), w))
            lineP(w)
            // Po poreskim stopama, od najvece
            for ((stopa, ob) in stope.toSortedMap(compareByDescending { it })) {
                appendLine(center(lP(lang,"PORESKA STOPA") + " = " + num(stopa) + "%", w))
                appendLine(lineLR(lP(lang,"OSNOVICA"), money(ob.first), w))
                appendLine(lineLR(lP(lang,"IZNOS POREZA"), money(ob.second), w))
                appendLine(lineLR(lP(lang,"PROMET"), money(ob.first + ob.second), w))
                lineP(w)
            }
            appendLine(center(lP(lang,""), w))
            appendLine(lineLR(lP(lang,"BROJ RACUNA"), count.toString(), w))
            appendLine(lineLR(lP(lang,"PROMET (EUR)"), money(total), w))
            // The payment section appears only when byPayment has entries. Rows follow the map's
            // own iteration order, and each key is used as a localization key.
            if (byPayment.isNotEmpty()) {
                lineP(w)
                appendLine(center(lP(lang,"PO NACINU PLACANJA"), w))
                for ((k, v) in byPayment) appendLine(lineLR(lP(lang,k), money(v), w))
            }
            // Kalkulacija gotovine
            lineP(w)
            appendLine(center(lP(lang,"KALKULACIJA GOTOVINE"), w))
            appendLine(lineLR(lP(lang,"Inicijalni depozit"), money(depositInit), w))
            appendLine(lineLR(lP(lang,"Promet gotovina"), money(banknote), w))
            // Cash in the ENU here is banknote turnover plus the initial deposit only: a deposit
            // of 20.00 with 80.00 in cash gives 100.00.
            appendLine(lineLR(lP(lang,"GOTOVINA U ENU"), money(banknote + depositInit), w))
            lineP(w)
            appendLine(center(lP(lang,"Svi racuni izdati danas na ovoj"), w))
            appendLine(center(lP(lang,"kasi (sinh. i nesinhronizovani)."), w))
            appendLine()
            appendLine(center("pos.example", w))
        }
    }

    /**
     * lP looks up text the same way rL does.
     */
    private fun lP(lang: AppLang, s: String) = Loc.t(s, lang)
    /**
     * lineP appends a dashed separator as wide as the text width w.
     */
    private fun StringBuilder.lineP(w: Int) { appendLine("-".repeat(w)) }

    /**
     * Rekap poreza iz items_json: osnovica + iznos poreza po stopi. line_total je
     * bruto iznos stavke, pa se iz njega razdvaja osnovica od poreza.
     */
    private fun taxRecap(itemsJson: String): Map<Double, Pair<Double, Double>> {
        // Treats line_total as a gross amount that includes tax and splits it back into base and
        // tax. Base is gross / (1 + rate / 100), and tax is gross minus base. For example, 2.70 at
        // 21% gives a base of about 2.2314 and tax of about 0.4686. The rate defaults to 0.0 when
        // absent, so such items group under 0%. On a parse error the map holds whatever was summed
        // up to that item.
        val out = HashMap<Double, Pair<Double, Double>>() // % -> (osnovica, porez)
        try {
            val arr = JSONArray(itemsJson)
            for (i in 0 until arr.length()) {
                val it = arr.getJSONObject(i)
                val stopa = it.optDouble("", 0.0)
                val bruto = it.optString("line_total").replace(',', '.').toDoubleOrNull() ?: 0.0
                val ov = bruto / (1.0 + stopa / 100.0)
                val (po, pp) = out[stopa] ?: (0.0 to 0.0)
                out[stopa] = (po + ov) to (pp + (bruto - ov))
            }
        } catch (e: Throwable) { /* tolerantno */ }
        return out
    }

    /** ISO datum (yyyy-MM-dd) u dd.MM.yyyy */
    private fun dmy(iso: String): String {
        // Splits on '-' and reverses the parts only when there are exactly three, so "YYYY-MM-DD"
        // becomes "DD.MM.YYYY". Any other shape is returned unchanged.
        val d = iso.split("-")
        return if (d.size == 3) "${d[2]}.${d[1]}.${d[0]}" else iso
    }

    /**
     * Locale.US fixes the decimal separator, so amounts print the same whatever the device locale
     * is.
     */
    private fun money(v: Double) = String.format(java.util.Locale.US, "", v)
    /** Cijeli broj bez decimala, inace formatiran. */
    private fun num(v: Double): String =
        if (v % 1.0 == 0.0) v.toInt().toString() else String.format(java.util.Locale.US, "", v)

    /**
     * Probni racun - isti raspored kao pravi racun, za zadatu sirinu papira.
     */
    fun testReceipt(widthMm: Int = 58): String = receipt(
        firma = Firma(0, "FISKALNA KASA", "00000000", ""),
        objekat = Objekat(0, "Test objekat", "Test adresa bb", "", ""),
        operater = "Test operater",
        datetime = "TEST · ${widthMm}mm",
        itemsJson = """[{"name":"Test artikal","qty":"2","price":"1.50","line_total":"2.70","discount_pct":10,"tax_rate":21}]""",
        total = "",
        payment = "Gotovina",
        qrData = "https://pos.example",
        widthMm = widthMm,
        ikof = "0123456789abcdef0123456789abcdef",
        jikr = null,
        kupac = "Test kupac d.o.o.",
        kupacPib = "12345678",
        operaterKod = ""
    )

    /**
     * Chooses the output path from prefs.printerType. "bt" sends the whole ESC/POS text as one
     * message with no pause. "btimg" sends the image chunks from EscPosImage.renderChunks with
     * their own pauses. A missing address returns an Error before Bluetooth is touched. Any
     * unlisted type returns a Preview of the text after the regex replacements.
     */
    suspend fun print(context: Context, prefs: Prefs, text: String): PrintResult {
        val width = prefs.printerWidthMm
        return when (prefs.printerType) {
            "bt" -> {
                val addr = prefs.printerAddress ?: return PrintResult.Error("Bluetooth štampač nije izabran.")
                printBluetooth(context, addr, listOf(escPos(text, width) to 0L))
            }
            "jpd" -> JpdPrinter.print(context, text)
            "btimg" -> {
                val addr = prefs.printerAddress ?: return PrintResult.Error("Bluetooth štampač nije izabran.")
                printBluetooth(context, addr, EscPosImage.renderChunks(text, width))
            }
            "usb" -> PrintResult.Error("USB štampa je u izradi.")
            "sunmi" -> PrintResult.Error("Sunmi/iMin štampa je u izradi.")
            else -> PrintResult.Preview(text
                .replace(Regex(""), "")
                .replace(Regex(""), "$1")
                .replace(Regex(""), "$1")
                .replace(Regex(""), "$1"))
        }
    }

    /** Zatvori BT vezu. */
    internal fun zatvoriBt() {
        // Errors from close are ignored. Both fields are cleared either way, so the next job
        // always builds a new connection.
        try { btSock?.close() } catch (_: Throwable) {}
        btSock = null; btSockAddr = null
    }

    /**
     * Runs on Dispatchers.IO because connect, write and Thread.sleep all block. The lock covers
     * the whole job, including the final wait. The early returns inside try still release it
     * through finally.
     */
    private suspend fun printBluetooth(context: Context, address: String,
                                       poruke: List<Pair<ByteArray, Long>>): PrintResult = withContext(Dispatchers.IO) {
        btLock.lock() // ne dopusti paralelni BT posao
        try {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                ?: return@withContext PrintResult.Error("Bluetooth nije dostupan.")
            val adapter = manager.adapter ?: return@withContext PrintResult.Error("Bluetooth nije dostupan.")
            if (!adapter.isEnabled)
                return@withContext PrintResult.Error("")
            // An empty message list returns Ok without opening a connection.
            if (poruke.isEmpty()) return@withContext PrintResult.Ok
            // Discovery usporava vezu ka stampacu.
            try { adapter.cancelDiscovery() } catch (_: Throwable) {}
            try {
                Log.i(TAG, "start: poruka=${poruke.size}")
                // Veza se gradi svaki put iznova i zatvara odmah posle stampe.
                zatvoriBt()
                val dev = adapter.getRemoteDevice(address)
                btSock = connectBt(dev)
                btSockAddr = address
                val os: OutputStream = btSock!!.outputStream
                val t0 = System.currentTimeMillis()
                // Svaka poruka se salje u blokovima od najvise 512 B, sa pauzama izmedju.
                for (i in poruke.indices) {
                    val tPis = System.currentTimeMillis()
                    posalji(os, poruke[i].first, poruke[i].second)
                    // Subtracts the pause that posalji sleeps after the message. What remains is
                    // the write time plus the sleeps between blocks, and anything over 150 ms is
                    // logged as a warning.
                    val pisanje = System.currentTimeMillis() - tPis - poruke[i].second
                    if (pisanje > 150) Log.w(TAG, "traka $i: pisanje $pisanje" + "")
                }
                val ukupno = System.currentTimeMillis() - t0
                Log.i(TAG, "" + "${ukupno}ms, veza=${btSock?.let{"%s".format(it.isConnected)}}")
                // Kad nijedna poruka nema pauzu, sacekaj srazmjerno velicini pre zatvaranja
                // veze, da stampac stigne da odstampa sve.
                if (poruke.none { it.second > 0 }) {
                    val ukupnoB = poruke.sumOf { it.first.size }
                    val ceka = (800L + ukupnoB / 2).coerceAtMost(5000L) // ~0.5 ms/B + margina
                    Thread.sleep(ceka)
                }
                zatvoriBt()
                PrintResult.Ok
            } catch (e: Exception) {
                Log.e(TAG, "greska u stampi", e)
                zatvoriBt() // sledeci poziv gradi novu vezu
                val poruka = e.message ?: "Greška u štampi."
                // Kod prekinute veze predlozi restart stampaca.
                val hintovano = if (poruka.contains("Broken pipe", true) ||
                    poruka.contains("socket", true))
                    "$poruka - ugasi pa upali štampač i pokušaj ponovo." else poruka
                PrintResult.Error(hintovano)
            }
        } finally { btLock.unlock() }
    }

    /**
     * Salje bajtove u blokovima od najvise 512 B sa kratkom pauzom izmedju blokova,
     * pa na kraju ceka pauzu (ili 60 ms kad pauze nema).
     */
    internal fun posalji(os: OutputStream, bytes: ByteArray, pauza: Long) {
        // Writes in blocks of at most 512 bytes and flushes each one. Between blocks it sleeps 20
        // ms when a pause is set and 60 ms when it is not. For example, 1200 bytes go out as 512,
        // 512 and 176, with two sleeps in between. The final sleep is the pause itself, or 60 ms,
        // and it happens even for an empty array.
        val MAX = 512
        var i = 0
        while (i < bytes.size) {
            val end = minOf(i + MAX, bytes.size)
            os.write(bytes, i, end - i); os.flush(); i = end
            if (i < bytes.size) Thread.sleep(if (pauza > 0) 20 else 60)
        }
        Thread.sleep(if (pauza > 0) pauza else 60L)
    }

    /** Povezivanje: secure SDP, pa insecure SDP, pa RFCOMM kanal 1 preko refleksije. */
    internal fun connectBt(dev: BluetoothDevice): BluetoothSocket {
        // Makes three attempts in order. A failure in the first or second is logged, its socket is
        // closed and the next attempt starts. The third attempt uses the hidden createRfcommSocket
        // method on channel 1 through reflection. Its failures, including reflection errors, are
        // thrown to the caller.
        var s: BluetoothSocket? = null
        try {
            s = dev.createRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            Log.i(TAG, "veza: secure SDP")
            return s
        } catch (e: Throwable) { Log.w(TAG, "" + e.message); runCatching { s?.close() } }
        try {
            s = dev.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            Log.i(TAG, "veza: insecure SDP")
            return s
        } catch (e: Throwable) { Log.w(TAG, "" + e.message); runCatching { s?.close() } }
        val m = dev.javaClass.getMethod(
            "createRfcommSocket", Int::class.javaPrimitiveType
        )
        s = m.invoke(dev, 1) as BluetoothSocket
        try { s.connect() } catch (e: Throwable) { runCatching { s.close() }; throw e }
        Log.i(TAG, "veza: reflection kanal 1")
        return s
    }

    /**
     * Tekst racuna u ESC/POS bajtove: oznacene linije (QR i posebno formatirani redovi)
     * dobijaju svoje komande, ostale se salju kao obican tekst.
     */
    private fun escPos(text: String, widthMm: Int = 58): ByteArray {
        // Splits the text on '\n' and checks each line against the tagged-line branches in order,
        // so the first match wins. Untagged lines are folded and encoded as ISO-8859-1; Java
        // replaces characters that do not map with '?'.
        val kB = ByteArrayOutputStream()
        kB.write(byteArrayOf())
        for (linija in text.split("\n")) {
            when {
                linija.startsWith("") && linija.endsWith("]]") ->
                    kB.write(qrRaster(linija.removePrefix("")
                        .removeSuffix("]]"), widthMm))
                linija.startsWith("") && linija.endsWith("]]") -> {
                    val poruka = linija.removePrefix("").removeSuffix("]]")
                    kB.write(byteArrayOf())
                    kB.write(asciiFold(poruka).toByteArray(Charsets.ISO_8859_1))
                    kB.write('\n'.code)
                    kB.write(byteArrayOf())
                }
                linija.startsWith("") && linija.endsWith("]]") -> {
                    val poruka = linija.removePrefix("").removeSuffix("]]")
                    kB.write(byteArrayOf())
                    kB.write(asciiFold(poruka).toByteArray(Charsets.ISO_8859_1))
                    kB.write('\n'.code)
                    kB.write(byteArrayOf())
                }
                linija.startsWith("") && linija.endsWith("]]") -> {
                    val poruka = asciiFold(linija.removePrefix("").removeSuffix("]]"))
                    // Centers within 42 or 64 characters rather than the 32 or 48 used for layout.
                    // The leading spaces that receipt's center already added count toward
                    // poruka.length. For example, a 20-character message on 58 mm paper gets 11
                    // more spaces.
                    val sirina = if (widthMm >= 80) 64 else 42
                    val plus = ((sirina - poruka.length) / 2).coerceAtLeast(0)
                    kB.write(byteArrayOf())
                    kB.write((" ".repeat(plus) + poruka).toByteArray(Charsets.ISO_8859_1))
                    kB.write('\n'.code)
                    kB.write(byteArrayOf())
                }
                else -> { kB.write(asciiFold(linija).toByteArray(Charsets.ISO_8859_1)); kB.write('\n'.code) }
            }
        }
        // Trailing line feeds advance the paper after the last printed line.
        kB.write("\n\n\n".toByteArray(Charsets.UTF_8))
        kB.write(byteArrayOf())
        return kB.toByteArray()
    }

    /**
     * QR kao rasterska slika, centrirana na sirini papira (576 ili 384 tacke).
     */
    private fun qrRaster(data: String, widthMm: Int): ByteArray {
        // Each QR module is X dots square, where X = maxQr / n with a minimum of 2. The code is
        // centered by a left margin in the 576 or 384 dot line. For example, at 58 mm with n = 25:
        // X = 10, width 250, margin 67, and bytes per row (67 + 250 + 7) / 8 = 40.
        val sirina = if (widthMm >= 80) 576 else 384
        val maxQr = if (widthMm >= 80) 234 else 270 // px
        val qr = Encoder.encode(data, ErrorCorrectionLevel.M, null)
        val n = qr.matrix.width
        val X = (maxQr / n).coerceAtLeast(2)
        val qrSirina = n * X
        val margina = ((sirina - qrSirina) / 2).coerceAtLeast(0)
        val bpr = (margina + qrSirina + 7) / 8
        val kb = ByteArrayOutputStream()
        kb.write(byteArrayOf())
        kb.write(byteArrayOf())
        val red = ByteArray(bpr)
        // Emits qrSirina raster rows. linP / X repeats each module row X times. Bits are set most
        // significant bit first, so dot px lands in byte px shr 3 at bit 7 - (px and 7).
        for (linP in 0 until qrSirina) {
            red.fill(0)
            val qrY = linP / X
            for (qrX in 0 until n) {
                if (qr.matrix.get(qrX, qrY).toInt() == 1) {
                    for (px in qrX * X + margina until (qrX + 1) * X + margina) {
                        val bajt = px shr 3
                        red[bajt] = (red[bajt].toInt() or (0x80 shr (px and 7))).toByte()
                    }
                }
            }
            kb.write(red)
        }
        // A line feed follows the image, moving the paper past the raster before the next text
        // line.
        kb.write(10)
        return kb.toByteArray()
    }

    /**
     * QR kao bitmapa za prikaz na ekranu, sa okvirom od 2 modula.
     */
    fun qrBitmap(data: String, targetPx: Int = 420): Bitmap? {
        // Adds a quiet zone of 2 modules on each side, so the image spans n + 4 modules of X
        // pixels each, with a minimum of 2 pixels. For example, n = 25 with targetPx 420 gives X =
        // 14 and a 406 px bitmap. Any encoding failure returns null.
        return try {
            val qr = Encoder.encode(data, ErrorCorrectionLevel.M, null)
            val n = qr.matrix?.width ?: return null
            val X = ((targetPx / (n + 4)).coerceAtLeast(2))
            val mjera = (n + 4) * X
            val bmp = Bitmap.createBitmap(mjera, mjera, Bitmap.Config.RGB_565)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            val fill = Paint().apply { color = Color.BLACK }
            for (y in 0 until n) for (x in 0 until n) {
                if (qr.matrix.get(x, y).toInt() == 1)
                    canvas.drawRect(((x + 2) * X).toFloat(), ((y + 2) * X).toFloat(),
                        ((x + 3) * X).toFloat(), ((y + 3) * X).toFloat(), fill)
            }
            bmp
        } catch (e: Throwable) { null }
    }

    // Nasa slova i znak eura se zamjenjuju prije slanja stampacu
    private fun asciiFold(s: String): String {
        // Each character found in the table is replaced by its entry, and every other character
        // passes through unchanged. Folding happens before the ISO-8859-1 encoding in escPos.
        val zamjene = mapOf(
            'č' to "", 'ć' to "", 'ž' to "", 'š' to "", 'đ' to "",
            'Č' to "", 'Ć' to "", 'Ž' to "", 'Š' to "", 'Đ' to "",
            '€' to ""
        )
        return s.map { zamjene[it] ?: it.toString() }.joinToString("")
    }

    /**
     * Truncates the text to w, then pads the left with half the slack, rounded down. No trailing
     * spaces are added. For example, 11 characters at w = 32 get 10 spaces.
     */
    private fun center(text: String, w: Int): String {
        val t = if (text.length > w) text.take(w) else text
        val pad = ((w - t.length) / 2).coerceAtLeast(0)
        return " ".repeat(pad) + t
    }

    /**
     * Keeps at least one space between the two parts. For example, "Osnovica:" (9 characters) and
     * "12.34" (5 characters) at w = 32 get 18 spaces. When the parts together reach w or more, the
     * line runs past w.
     */
    private fun lineLR(left: String, right: String, w: Int): String {
        val gap = (w - left.length - right.length).coerceAtLeast(1)
        return left + " ".repeat(gap) + right
    }

    /** Koliko znakova po redu za datu sirinu papira. */
    private fun cols(widthMm: Int): Int {
        // 80 mm: 48 znakova, uze trake: 32
        return when { widthMm >= 80 -> 48; else -> 32 }
    }
}
