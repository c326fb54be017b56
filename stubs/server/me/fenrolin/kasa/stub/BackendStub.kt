// Stand-in for the app's backend (the REST API that data/ApiClient.kt calls), written from ApiClient's
// calls and parsers. It keeps its own state in memory, seeded from stubs/backend-seed.json, and does the
// real work on it: devices and tokens, stored invoices, ordinals, deposits and day marks, reports summed
// from the invoices, catalog, customers and avans balances. Plain stand-ins where a third party acts:
// the tax authority (a JIKR per fiscalized invoice), e-mail delivery (an outbox), the administrator who
// approves a device (approve()), PDF rendering (a one-page PDF of the invoice lines), the fiscal
// certificate (a fresh PKCS12 from keytool) and the licence authority (licenca_do is always past).
package me.fenrolin.kasa.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(seedFile: File = File("stubs/backend-seed.json")) {
    private val seed = JSONObject(seedFile.readText())
    private val auth = seed.getJSONObject("auth")
    private val firma = seed.getJSONObject("firma")
    private val objekti = seed.getJSONArray("objekti")
    private val categories = seed.getJSONArray("categories")
    private val products = seed.getJSONArray("products")
    private val kupci = seed.getJSONArray("kupci")
    private var emailSettings = seed.getJSONObject("email_settings")
    /** Dozvole uređaja iz bootstrapa (test može promijeniti npr. default_unos). */
    val permissions: JSONObject = seed.getJSONObject("permissions")
    /** Podešavanja uređaja kako ih je poslao (/device/settings.php). */
    var settingsJson: JSONObject = seed.getJSONObject("settings_json"); private set

    private class Device(val serial: String, val token: String) {
        var active = false
        var objekatId = 0
        var operatorId = 0
    }

    private val devices = LinkedHashMap<String, Device>()
    // Liste koje testovi čitaju dok ih server mijenja sa svoje niti.
    val invoices = CopyOnWriteArrayList<JSONObject>()
    val deposits = CopyOnWriteArrayList<JSONObject>()
    val dayMarks = CopyOnWriteArrayList<JSONObject>()
    val offlineLog = CopyOnWriteArrayList<JSONObject>()
    val sumarni = CopyOnWriteArrayList<JSONObject>()
    /** Poslate poruke: `to`, `subject`, `body`. */
    val outbox = CopyOnWriteArrayList<JSONObject>()
    private val avans = HashMap<Int, Double>()
    private var nextId = 1000

    /** Verzije koje test može postaviti; podrazumijevano se javlja verzija same aplikacije. */
    var nativeLatest: String? = null
    var nativeMin: String = ""
    var forceUpdate = false
    var apkUrl: String? = null
    var webVersion: String = ""
    var webUrl: String? = null

    val certPass = "stub-" + UUID.randomUUID().toString().take(8)
    /** PKCS12 (base64) sa ključem za potpis IKOF-a, napravljen pri pokretanju. */
    val certB64: String = makeCert(certPass)

    private var server: HttpServer? = null
    private var port = 0
    val baseUrl get() = "http://127.0.0.1:$port"

    /** Pokreće server; nakon stop() ponovo na istom portu, sa istim stanjem. */
    fun start(): BackendStub = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also { s ->
            s.createContext("/") { ex -> handle(ex) }
            s.start()
            port = s.address.port
        }
    }

    fun stop() { server?.stop(0); server = null }

    // ===== Administrator =====

    /** Administrator odobrava uređaj. */
    @Synchronized fun approve(serial: String) { devices[serial]?.active = true }

    @Synchronized fun approveAll() { devices.values.forEach { it.active = true } }

    // ===== HTTP =====

    private class Req(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val token: String?)

    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private fun handle(ex: HttpExchange) {
        val (status, type, bytes) = try {
            val uri = ex.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = Req(ex.requestMethod, uri.path, query, if (text.isBlank()) JSONObject() else JSONObject(text),
                ex.requestHeaders.getFirst("X-Auth-Token") ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            if (req.path == "/invoice-pdf.php") Triple(200, "application/pdf", synchronized(this) { pdf(req) })
            else if (req.path == "/web-bundle.zip") Triple(200, "application/zip", webZip())
            else Triple(200, "application/json", synchronized(this) { route(req, ex.requestHeaders.getFirst("X-App-Version") ?: "") }.toString().toByteArray())
        } catch (e: Exception) {
            // Neispravan unos (datum, broj…) dobija odgovor sa greškom kao i svaka odbijena akcija.
            val f = e as? Fail ?: Fail(400, "bad_request", "Neispravan zahtjev: ${e.message ?: e.javaClass.simpleName}")
            Triple(f.status, "application/json",
                JSONObject().put("error", JSONObject().put("code", f.code).put("message", f.message)).toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Req, appVersion: String): JSONObject = when (r.path) {
        "/auth/pair.php" -> pair(r)
        "/auth/register.php" -> register(r)
        "/app-version.php" -> JSONObject()
            .put("native", JSONObject().put("latest", nativeLatest ?: appVersion).put("min", nativeMin)
                .put("force", forceUpdate).put("apk_url", apkUrl ?: JSONObject.NULL))
            .put("web", JSONObject().put("version", webVersion).put("url", webUrl ?: JSONObject.NULL))
        "/time.php" -> {
            val now = LocalDateTime.now(ZONE)
            JSONObject().put("epoch", System.currentTimeMillis() / 1000).put("date", now.toLocalDate().toString())
                .put("iso", now.atZone(ZONE).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
        }
        "/auth/announce.php" -> device(r, activeOnly = false).let { d ->
            d.objekatId = r.body.optInt("objekat_id"); JSONObject().put("active", d.active)
        }
        "/auth/status.php" -> JSONObject().put("active", device(r, activeOnly = false).active)
        else -> authorized(r, device(r, activeOnly = true))
    }

    private fun device(r: Req, activeOnly: Boolean): Device {
        val d = devices.values.firstOrNull { it.token == r.token } ?: throw Fail(401, "unauthorized", "Nevažeći token.")
        if (activeOnly && !d.active) throw Fail(403, "device_inactive", "Uređaj čeka odobrenje.")
        return d
    }

    private fun authorized(r: Req, d: Device): JSONObject = when (r.path) {
        "/sync/bootstrap.php" -> bootstrap()
        "/device/settings.php" -> { settingsJson = r.body.getJSONObject("settings"); ok() }
        "/device/email-settings.php" -> { emailSettings = r.body; ok() }
        "/device/select.php" -> {
            d.objekatId = r.body.optInt("objekat_id"); d.operatorId = r.body.optInt("operator_id"); ok()
        }
        "/invoices.php" -> storeInvoice(r.body)
        "/invoice-email.php" -> emailInvoice(r.body)
        "/invoices-list.php" -> invoicesList(r.query)
        "/invoice-get.php" -> invoiceGet(r.query["id"]?.toIntOrNull() ?: 0)
        "/sumarni.php" -> sumarniOp(r.query["action"] ?: "", r)
        "/invoice-storno.php" -> storno(r.body)
        "/avans-add.php" -> avansAdd(r.body)
        "/avans-balance.php" -> JSONObject().put("balance", avans[r.query["kupac_id"]?.toIntOrNull() ?: 0] ?: 0.0)
        "/enu-kontrola.php" -> if (r.method == "GET") enuDefaults(r.query["objekat_id"]?.toIntOrNull() ?: 0) else enuKontrola(r.body)
        "/device/next-ordinal.php" -> JSONObject().put("last", lastOrdinal(r.body.optInt("objekat_id"),
            r.body.optInt("godina"), r.body.optInt("gotovinski", 1) == 1))
        "/device/deposit.php" -> {
            if (deposits.none { it.optString("local_uid") == r.body.optString("local_uid") }) deposits.add(r.body)
            ok()
        }
        "/device/offline-log.php" -> r.body.optJSONArray("stavke").let { a ->
            val n = a?.length() ?: 0
            for (i in 0 until n) offlineLog.add(a!!.getJSONObject(i))
            JSONObject().put("primljeno", n)
        }
        "/day/status.php" -> dayStatus(r.body.optInt("objekat_id"))
        "/day/mark.php" -> {
            dayMarks.add(JSONObject().put("objekat_id", r.body.optInt("objekat_id")).put("datum", date(r.body.optString("datum")))
                .put("action", r.body.optString("action")))
            ok()
        }
        "/reports.php" -> report(r.body.optString("type"), r.body.optInt("objekat_id"), r.body.optString("od"), r.body.optString("do"))
        "/reports-email.php" -> {
            val to = r.body.optString("email").ifBlank { firma.optString("email") }
            val rep = report(r.body.optString("type"), r.body.optInt("objekat_id"), r.body.optString("od"), r.body.optString("do"))
            outbox.add(JSONObject().put("to", to).put("subject", "Izvještaj ${r.body.optString("type")}").put("body", rep.toString()))
            JSONObject().put("sent_to", to)
        }
        "/device/artikal.php" -> artikal(r.body)
        "/device/kategorija.php" -> kategorija(r.body)
        "/device/kupac.php" -> kupac(r.body)
        "/device/logout.php" -> {
            if (r.body.optString("password") != auth.getString("password")) throw Fail(403, "bad_password", "Pogrešna lozinka.")
            devices.remove(d.serial)
            JSONObject().put("logout_token", UUID.randomUUID().toString())
        }
        else -> throw Fail(404, "not_found", "Nepoznata putanja ${r.path}")
    }

    private fun ok() = JSONObject().put("ok", true)

    // ===== Uređaji =====

    private fun pair(r: Req): JSONObject {
        val d = devices[r.body.optString("serial")] ?: return JSONObject().put("registration_required", true)
        return JSONObject().put("registration_required", false).put("token", d.token)
            .put("device", JSONObject().put("korisnik_id", firma.optInt("id")))
    }

    private fun register(r: Req): JSONObject {
        val b = r.body
        if (b.optString("username") != auth.getString("pib") || b.optString("password") != auth.getString("password"))
            throw Fail(401, "bad_credentials", "Pogrešan PIB ili lozinka.")
        if (b.optString("instalacioni_kod") != auth.getString("instalacioni_kod"))
            throw Fail(422, "bad_code", "Neispravan instalacioni kod.")
        val serial = b.optString("serial")
        val d = devices.getOrPut(serial) { Device(serial, UUID.randomUUID().toString()) }
        return JSONObject().put("token", d.token).put("firma", firmaJson()).put("objekti", objekti)
            .put("operators", seed.getJSONArray("operators")).put("fiscal", fiscal())
    }

    private fun fiscal() = JSONObject().put("pib", firma.getString("pib"))
        .put("kod_softa", seed.getJSONObject("fiscal").getString("kod_softa"))
        .put("zvanicno", seed.getJSONObject("fiscal").optBoolean("zvanicno"))
        .put("cert", certB64).put("cert_pass", certPass).put("cert_cash", certB64).put("cert_cash_pass", certPass)

    /** Licenca uvijek istekla: ovaj stand-in je izvor licence i uvijek odbija. */
    private fun firmaJson() = JSONObject(firma.toString()).put("licenca_do", LocalDate.now(ZONE).minusDays(1).toString())

    private fun bootstrap(): JSONObject {
        val today = LocalDate.now(ZONE)
        val offline = JSONArray()
        seed.getJSONArray("offline_kod").forEachObj {
            offline.put(JSONObject().put("datum", today.plusDays(it.optLong("offset_dana")).toString()).put("kod", it.optString("kod")))
        }
        val kupciOut = JSONArray()
        kupci.forEachObj { kupciOut.put(it) }
        return JSONObject().put("firma", firmaJson()).put("objekti", objekti).put("operators", seed.getJSONArray("operators"))
            .put("categories", categories).put("payment_methods", seed.getJSONArray("payment_methods"))
            .put("products", JSONArray().also { a ->
                val used = invoices.flatMap { inv -> inv.optJSONArray("items")?.let { i -> (0 until i.length()).map { i.getJSONObject(it).optString("uid") } }.orEmpty() }.toSet()
                products.forEachObj { if (!it.optBoolean("archived")) a.put(JSONObject(it.toString()).put("used", it.optString("uid") in used)) }
            })
            .put("tax_rates", seed.getJSONArray("tax_rates")).put("kupci", kupciOut).put("drzave", seed.getJSONArray("drzave"))
            .put("email_settings", emailSettings).put("permissions", permissions)
            .put("settings_json", settingsJson).put("offline_kod", offline).put("fiscal", fiscal())
    }

    // ===== Računi =====

    private fun nextId() = ++nextId

    /** Poreska uprava (stand-in) ne odgovara dok test to drži; tada se račun ne prima. */
    var poreskaNedostupna = false

    /** Poreska uprava (stand-in): JIKR za fiskalizovan račun. */
    private fun jikr(): String {
        if (poreskaNedostupna) throw Fail(503, "cis_unavailable", "Poreska uprava ne odgovara.")
        return UUID.randomUUID().toString()
    }

    private fun storeInvoice(rec: JSONObject): JSONObject {
        val uid = rec.optString("local_uid")
        invoices.firstOrNull { it.optString("local_uid") == uid && uid.isNotBlank() }?.let { return answer(it) }
        val inv = JSONObject(rec.toString()).put("id", nextId()).put("jikr", jikr())
        if (inv.optString("payment") == "ADVANCE") {
            val k = inv.optInt("kupac_id")
            avans[k] = (avans[k] ?: 0.0) - inv.optDouble("avans_iznos", inv.optDouble("total"))
        }
        invoices.add(inv)
        return answer(inv)
    }

    private fun answer(inv: JSONObject) = JSONObject().put("ok", true).put("id", inv.getInt("id"))
        .put("jikr", inv.optString("jikr")).put("broj", inv.optString("broj"))

    private fun find(q: JSONObject): JSONObject? =
        if (q.has("izlazna_faktura_id")) invoices.firstOrNull { it.getInt("id") == q.optInt("izlazna_faktura_id") }
        else invoices.firstOrNull { it.optString("local_uid") == q.optString("local_uid") }

    private fun emailInvoice(b: JSONObject): JSONObject {
        val inv = find(b) ?: throw Fail(404, "not_found", "Faktura nije pronađena.")
        val to = b.optString("email")
        if ('@' !in to) throw Fail(422, "bad_email", "Neispravna email adresa.")
        outbox.add(JSONObject().put("to", to).put("subject", "Faktura ${inv.optString("broj")}")
            .put("local_uid", inv.optString("local_uid")).put("id", inv.getInt("id")).put("lang", b.optString("lang"))
            .put("body", pdfText(inv)))
        return ok().put("sent_to", to)
    }

    private fun fiskalizovana(inv: JSONObject) = inv.optString("jikr").isNotBlank()

    private fun row(inv: JSONObject) = JSONObject().put("id", inv.getInt("id")).put("broj", inv.optString("broj"))
        .put("datum", inv.optString("vrijeme")).put("iznos", inv.optDouble("total", 0.0))
        .put("gotovinski", inv.optBoolean("gotovinski", true)).put("kupac", inv.optString("kupac"))
        .put("ikof", inv.optString("ikof")).put("jikr", inv.optString("jikr")).put("fiskalizovana", fiskalizovana(inv))
        .put("storno", inv.optBoolean("storno")).put("stornirana", inv.optBoolean("stornirana"))
        .put("tip", if (inv.optBoolean("storno")) 2 else 1).put("order", inv.optString("payment") == "ORDER")
        .put("sumarni", inv.optBoolean("sumarni")).put("u_sumarnom", inv.has("sumarni_id"))
        .put("kupac_id", inv.optInt("kupac_id"))

    private fun invoicesList(q: Map<String, String>): JSONObject {
        val obj = q["objekat_id"]?.toIntOrNull() ?: 0
        val text = q["q"]?.lowercase()
        val list = invoices.filter { inv ->
            inv.optInt("objekat_id") == obj &&
                (q["gotovinski"] == null || inv.optBoolean("gotovinski", true) == (q["gotovinski"] == "1")) &&
                (q["fisk"] == null || fiskalizovana(inv) == (q["fisk"] == "1")) &&
                (text == null || listOf("broj", "kupac", "ikof").any { inv.optString(it).lowercase().contains(text) })
        }.sortedByDescending { it.getInt("id") }
        val off = q["offset"]?.toIntOrNull() ?: 0
        val lim = q["limit"]?.toIntOrNull() ?: 100
        return JSONObject().put("invoices", JSONArray(list.drop(off).take(lim).map(::row)))
    }

    private fun invoiceGet(id: Int): JSONObject {
        val inv = invoices.firstOrNull { it.getInt("id") == id } ?: throw Fail(404, "not_found", "Faktura nije pronađena.")
        val out = JSONObject(inv.toString())
        val items = JSONArray()
        inv.optJSONArray("items")?.forEachObj {
            items.put(JSONObject(it.toString()).put("naziv", it.optString("name")).put("jm", it.optString("unit", "kom"))
                .put("porez", it.optDouble("tax_rate", 0.0)))
        }
        return out.put("items", items)
    }

    private fun storno(b: JSONObject): JSONObject {
        val orig = invoices.firstOrNull { it.getInt("id") == b.optInt("id") } ?: throw Fail(404, "not_found", "Faktura nije pronađena.")
        if (orig.optBoolean("storno")) throw Fail(422, "storno_of_storno", "Storno račun se ne može stornirati.")
        if (orig.optBoolean("stornirana")) throw Fail(422, "already_voided", "Račun je već storniran.")
        if (!fiskalizovana(orig)) throw Fail(422, "not_fiscalized", "Samo fiskalizovan račun se može stornirati.")
        val items = JSONArray()
        orig.optJSONArray("items")?.forEachObj { items.put(JSONObject(it.toString()).put("qty", -it.optDouble("qty")).put("line_total", -it.optDouble("line_total"))) }
        val st = JSONObject(orig.toString()).put("id", nextId()).put("jikr", jikr()).put("storno", true)
            .put("local_uid", b.optString("local_uid")).put("operator_id", b.optInt("operator_id"))
            .put("total", -orig.optDouble("total")).put("items", items).put("ref_id", orig.getInt("id"))
            .put("ref_ikof", orig.optString("ikof")).put("broj", "S-" + orig.optString("broj"))
            .put("vrijeme", LocalDateTime.now(ZONE).format(TS))
        st.remove("stornirana")
        orig.put("stornirana", true)
        invoices.add(st)
        return answer(st)
    }

    private fun avansAdd(b: JSONObject): JSONObject {
        val k = b.optInt("kupac_id")
        val iznos = b.optString("iznos").toDoubleOrNull() ?: throw Fail(422, "bad_amount", "Neispravan iznos.")
        avans[k] = (avans[k] ?: 0.0) + iznos
        val kupac = kupacById(k)
        val inv = JSONObject().put("id", nextId()).put("jikr", jikr()).put("local_uid", b.optString("local_uid"))
            .put("kind", "avans").put("objekat_id", b.optInt("objekat_id")).put("operator_id", b.optInt("operator_id"))
            .put("kupac_id", k).put("kupac", kupac?.optString("naziv") ?: "").put("gotovinski", false)
            .put("payment", "ACCOUNT").put("total", iznos).put("vrijeme", LocalDateTime.now(ZONE).format(TS))
            .put("broj", "AV-${nextId}").put("items", JSONArray().put(JSONObject().put("name", "Avans").put("qty", 1)
                .put("price", iznos).put("line_total", iznos).put("tax_rate", 21)))
        invoices.add(inv)
        return ok().put("izlazna_faktura_id", inv.getInt("id")).put("balance", avans[k])
    }

    private fun sumarniOp(action: String, r: Req): JSONObject = when (action) {
        "list" -> JSONObject().put("sumarni", JSONArray(sumarni.filter { it.optInt("kupac_id") == r.query["kupac_id"]?.toIntOrNull() }
            .map { s ->
                val orders = invoices.filter { it.optInt("sumarni_id") == s.getInt("id") && it.has("sumarni_id") }
                JSONObject().put("id", s.getInt("id")).put("broj", s.optString("broj")).put("kupac", s.optString("kupac"))
                    .put("br_ordera", orders.size).put("iznos", orders.sumOf { it.optDouble("total") })
            }))
        "create" -> {
            val k = r.body.optInt("kupac_id")
            val s = JSONObject().put("id", nextId()).put("kupac_id", k).put("kupac", kupacById(k)?.optString("naziv") ?: "")
                .put("broj", "SUM-$nextId")
            sumarni.add(s); ok().put("id", s.getInt("id"))
        }
        "add" -> {
            val o = invoices.firstOrNull { it.getInt("id") == r.body.optInt("order_id") && it.optString("payment") == "ORDER" }
                ?: throw Fail(404, "not_found", "Order nije pronađen.")
            o.put("sumarni_id", r.body.optInt("sumarni_id")); ok()
        }
        "remove" -> { invoices.firstOrNull { it.getInt("id") == r.body.optInt("order_id") }?.remove("sumarni_id"); ok() }
        "fiscalize" -> {
            val s = sumarni.firstOrNull { it.getInt("id") == r.body.optInt("sumarni_id") } ?: throw Fail(404, "not_found", "Sumarni nije pronađen.")
            val orders = invoices.filter { it.optInt("sumarni_id") == s.getInt("id") && it.has("sumarni_id") }
            if (orders.isEmpty()) throw Fail(422, "empty", "Sumarni nema ordera.")
            s.put("jikr", jikr())
            val first = orders.first()
            val inv = JSONObject().put("id", nextId()).put("jikr", s.getString("jikr")).put("sumarni", true)
                .put("objekat_id", first.optInt("objekat_id")).put("operator_id", r.body.optInt("operator_id"))
                .put("kupac_id", s.optInt("kupac_id")).put("kupac", s.optString("kupac")).put("gotovinski", false)
                .put("payment", "ACCOUNT").put("broj", s.optString("broj")).put("vrijeme", LocalDateTime.now(ZONE).format(TS))
                .put("total", orders.sumOf { it.optDouble("total") })
                .put("items", JSONArray().also { a -> orders.forEach { o -> o.optJSONArray("items")?.forEachObj { a.put(it) } } })
            invoices.add(inv)
            ok().put("id", inv.getInt("id")).put("jikr", s.getString("jikr"))
        }
        else -> throw Fail(400, "bad_action", "Nepoznata akcija.")
    }

    // ===== Redni brojevi, dan, izvještaji =====

    private fun lastOrdinal(obj: Int, godina: Int, gotovinski: Boolean): Int = invoices.filter {
        it.optInt("objekat_id") == obj && it.optInt("godina") == godina && it.optBoolean("gotovinski", true) == gotovinski &&
            it.optString("kind") == "invoice"
    }.maxOfOrNull { it.optInt("redni_broj") } ?: 0

    private fun dayStatus(obj: Int): JSONObject {
        val today = LocalDate.now(ZONE).toString()
        val marks = dayMarks.filter { it.optInt("objekat_id") == obj && it.optString("datum") == today }
        val dep = deposits.filter { it.optInt("objekat_id") == obj && it.optString("vrijeme").take(10) == today }
        return JSONObject().put("date", today)
            .put("initial", dep.any { it.optString("operation") == "INITIAL" } || marks.any { it.optString("action") == "open" })
            .put("withdraw", dep.any { it.optString("operation") == "WITHDRAW" })
            .put("closed", marks.lastOrNull()?.optString("action") == "close")
    }

    /** "dd.MM.yyyy" ili ISO → "yyyy-MM-dd". */
    private fun date(s: String): String = Regex("""(\d{2})\.(\d{2})\.(\d{4})""").matchEntire(s.trim())
        ?.destructured?.let { (d, m, y) -> "$y-$m-$d" } ?: s.trim().take(10)

    private fun report(type: String, obj: Int, od: String, doDatum: String): JSONObject {
        val from = if (type == "presjek") LocalDate.now(ZONE).toString() else date(od)
        val to = if (type == "presjek") from else date(doDatum.ifBlank { od })
        fun inRange(v: String) = v.take(10) in from..to
        val list = invoices.filter { it.optInt("objekat_id") == obj && inRange(it.optString("vrijeme")) && it.optString("kind") != "avans" }
        val stope = LinkedHashMap<Double, DoubleArray>()
        val gotovina = linkedMapOf("banknote" to 0.0, "card" to 0.0, "order" to 0.0, "other_cash" to 0.0)
        val bezgot = linkedMapOf("order" to 0.0, "advance" to 0.0, "account" to 0.0, "other" to 0.0)
        val roba = DoubleArray(2); val usluga = DoubleArray(2)
        var orderBroj = 0; var orderPromet = 0.0
        for (inv in list) {
            val total = inv.optDouble("total", 0.0)
            val pay = inv.optString("payment").lowercase()
            if (inv.optBoolean("gotovinski", true)) {
                val k = if (pay == "other") "other_cash" else pay
                gotovina[k] = (gotovina[k] ?: 0.0) + total
            } else bezgot[pay] = (bezgot[pay] ?: 0.0) + total
            if (pay == "order") { orderBroj++; orderPromet += total }
            inv.optJSONArray("items")?.forEachObj {
                val rate = it.optDouble("tax_rate", 0.0)
                val bruto = it.optDouble("line_total", 0.0)
                val osn = bruto / (1 + rate / 100)
                stope.getOrPut(rate) { DoubleArray(2) }.let { s -> s[0] += osn; s[1] += bruto }
                (if (it.optString("type") == "service") usluga else roba).let { s -> s[0] += osn; s[1] += bruto }
            }
        }
        val dep = deposits.filter { it.optInt("objekat_id") == obj && inRange(it.optString("vrijeme")) }
        fun depSum(op: String) = dep.filter { it.optString("operation") == op }.sumOf { it.optDouble("iznos", 0.0) }
        val objekat = (0 until objekti.length()).map { objekti.getJSONObject(it) }.firstOrNull { it.getInt("id") == obj }
        return JSONObject().put("type", type).put("od", from).put("do", to)
            .put("firma", firmaJson()).put("objekat", objekat ?: JSONObject())
            .put("stope", JSONArray(stope.toSortedMap(compareByDescending { it }).map { (rate, s) ->
                JSONObject().put("rate", rate).put("osnovica", r2(s[0])).put("promet", r2(s[1]))
            }))
            .put("broj_racuna", list.size)
            .put("gotovina", JSONObject(gotovina.mapValues { r2(it.value) }))
            .put("bezgotovina", JSONObject(bezgot.mapValues { r2(it.value) }))
            .put("depozit", JSONObject().put("initial", r2(depSum("INITIAL"))).put("withdraw", r2(depSum("WITHDRAW"))))
            .put("order", JSONObject().put("broj", orderBroj).put("promet", r2(orderPromet)))
            .put("informativni", JSONObject()
                .put("roba", JSONObject().put("osnovica", r2(roba[0])).put("promet", r2(roba[1])))
                .put("usluga", JSONObject().put("osnovica", r2(usluga[0])).put("promet", r2(usluga[1]))))
            .put("fiskalni_dan", dayMarks.count { it.optInt("objekat_id") == obj && it.optString("action") == "open" && it.optString("datum") <= to })
    }

    // ===== ENU kontrola =====

    private fun objekat(id: Int) = (0 until objekti.length()).map { objekti.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }

    private fun enuDefaults(obj: Int): JSONObject {
        val o = objekat(obj) ?: throw Fail(404, "not_found", "Objekat nije pronađen.")
        return JSONObject().put("pib", firma.getString("pib")).put("pj", o.optString("pj")).put("enu", o.optString("enu"))
            .put("kod_softa", seed.getJSONObject("fiscal").getString("kod_softa"))
    }

    /** IKOF kontrolnog računa, potpisan sertifikatom firme. */
    private fun enuKontrola(b: JSONObject): JSONObject {
        val t = b.optString("vrijeme").trim().let { if (it.length == 5) "$it:00" else it }
        val vrijeme = LocalDateTime.parse("${date(b.optString("datum"))}T$t").atZone(ZONE)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
        val pj = b.optString("pj"); val enu = b.optString("enu")
        val input = "${b.optString("pib")}|$vrijeme|$pj/${b.optInt("broj")}/${b.optInt("godina")}/$enu|$pj|$enu|" +
            "${b.optString("kod_softa")}|${b.optString("iznos")}"
        val ks = KeyStore.getInstance("PKCS12").apply { load(Base64.getDecoder().decode(certB64).inputStream(), certPass.toCharArray()) }
        val alias = Collections.list(ks.aliases()).first { ks.isKeyEntry(it) }
        val sig = Signature.getInstance("SHA256withRSA").run {
            initSign(ks.getKey(alias, certPass.toCharArray()) as PrivateKey); update(input.toByteArray()); sign()
        }
        val ikof = MessageDigest.getInstance("MD5").digest(sig).joinToString("") { "%02x".format(it) }
        return JSONObject().put("ikof", ikof).put("input", input)
    }

    // ===== Katalog i kupci =====

    private fun artikal(b: JSONObject): JSONObject {
        val naziv = b.optString("naziv").trim()
        if (b.has("id")) {
            val p = (0 until products.length()).map { products.getJSONObject(it) }.firstOrNull { it.getInt("id") == b.getInt("id") }
                ?: throw Fail(404, "not_found", "Stavka nije pronađena.")
            if (b.optBoolean("archive")) { p.put("archived", true); return JSONObject().put("uid", p.optString("uid")).put("existing", false) }
            val used = invoices.any { inv -> inv.optJSONArray("items")?.let { a -> (0 until a.length()).any { a.getJSONObject(it).optString("uid") == p.optString("uid") } } == true }
            if (used && naziv != p.optString("name")) throw Fail(422, "name_locked", "Naziv se ne može mijenjati — stavka je već u računima.")
            applyArtikal(p, b)
            return JSONObject().put("uid", p.optString("uid")).put("existing", false)
        }
        if (naziv.isBlank()) throw Fail(422, "naziv", "Naziv je obavezan.")
        (0 until products.length()).map { products.getJSONObject(it) }
            .firstOrNull { it.optString("name").equals(naziv, true) && !it.optBoolean("archived") }
            ?.let { return JSONObject().put("uid", it.optString("uid")).put("existing", true) }
        val id = nextId()
        val tip = b.optString("tip", "product")
        val p = JSONObject().put("uid", (if (tip == "product") "p-" else "s-") + id).put("id", id).put("type", tip).put("active", true)
        applyArtikal(p, b)
        products.put(p)
        return JSONObject().put("uid", p.optString("uid")).put("existing", false)
    }

    private fun applyArtikal(p: JSONObject, b: JSONObject) {
        p.put("name", b.optString("naziv").trim()).put("price", b.optString("cijena"))
        if (b.has("porez_id")) p.put("tax_id", b.getInt("porez_id"))
        p.put("unit", b.optString("jedinica_mjere", p.optString("unit", "kom")))
        if (b.has("sifra")) p.put("code", b.getString("sifra"))
        if (b.has("barkod")) p.put("barcode", b.getString("barkod"))
        for (g in listOf("g1", "g2", "g3")) if (b.has(g)) p.put(g, b.getInt(g))
        if (b.has("kategorija_id")) p.put("category_id", b.getInt("kategorija_id")).put("category_type", p.optString("type"))
    }

    private fun kategorija(b: JSONObject): JSONObject {
        val all = (0 until categories.length()).map { categories.getJSONObject(it) }
        val c = all.firstOrNull { it.getInt("id") == b.optInt("id") }
        when (b.optString("action")) {
            "new", "create" -> {
                if (b.optString("naziv").isBlank()) throw Fail(422, "naziv", "Naziv kategorije je obavezan.")
                categories.put(JSONObject().put("id", nextId()).put("type", b.optString("tip", "product")).put("name", b.getString("naziv"))
                    .put("icon", b.opt("ikonica") ?: JSONObject.NULL).put("kasa", true).put("order", all.size + 1)
                    .put("level", b.optInt("level", 1)).put("parent_id", b.opt("parent_id") ?: JSONObject.NULL)
                    .put("objekti", JSONArray().put(b.optInt("objekat_id"))))
            }
            "rename", "edit", "icon" -> {
                c ?: throw Fail(404, "not_found", "Kategorija nije pronađena.")
                if (b.has("naziv")) c.put("name", b.getString("naziv"))
                if (b.has("ikonica")) c.put("icon", b.getString("ikonica").ifBlank { null } ?: JSONObject.NULL)
            }
            "delete" -> {
                c ?: throw Fail(404, "not_found", "Kategorija nije pronađena.")
                categories.remove(all.indexOf(c))
            }
            else -> throw Fail(400, "bad_action", "Nepoznata akcija.")
        }
        return ok()
    }

    private fun kupacById(id: Int) = (0 until kupci.length()).map { kupci.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }

    private fun kupac(b: JSONObject): JSONObject {
        if (b.optString("naziv").isBlank()) throw Fail(422, "naziv", "Naziv kupca je obavezan.")
        val k = if (b.has("id")) kupacById(b.getInt("id")) ?: throw Fail(404, "not_found", "Kupac nije pronađen.")
        else JSONObject().put("id", nextId()).also { kupci.put(it) }
        for (f in listOf("naziv", "pib", "adresa", "grad", "drzava", "email", "telefon")) k.put(f, b.optString(f))
        return k
    }

    /** Web modul (zip sa index.html) za verziju koju je test postavio. */
    private fun webZip(): ByteArray = java.io.ByteArrayOutputStream().also { b ->
        java.util.zip.ZipOutputStream(b).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("index.html"))
            z.write("<!doctype html><p>Web modul $webVersion</p>".toByteArray()); z.closeEntry()
        }
    }.toByteArray()

    // ===== PDF (stand-in renderer) =====

    private fun pdfText(inv: JSONObject): List<String> {
        val lines = mutableListOf("Faktura ${inv.optString("broj")}", inv.optString("kupac"))
        inv.optJSONArray("items")?.forEachObj {
            lines += "${it.optString("name")}  ${it.optString("qty")} x ${it.optString("price")} = ${it.optString("line_total")}"
        }
        lines += "Ukupno: ${"%.2f".format(java.util.Locale.US, inv.optDouble("total"))}"
        return lines
    }

    private fun pdf(r: Req): ByteArray {
        device(r, activeOnly = true)
        val q = JSONObject()
        r.query["id"]?.let { q.put("izlazna_faktura_id", it.toInt()) } ?: q.put("local_uid", r.query["local_uid"] ?: "")
        val inv = find(q) ?: throw Fail(404, "not_found", "Faktura nije pronađena.")
        return onePagePdf(pdfText(inv))
    }

    /** Najmanji ispravan PDF: jedna stranica, Helvetica, po red teksta. */
    private fun onePagePdf(lines: List<String>): ByteArray {
        fun esc(s: String) = s.map { if (it.code > 126) '?' else it }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val stream = "BT /F1 12 Tf 50 800 Td 16 TL " + lines.joinToString(" ") { "(${esc(it)}) '" } + " ET"
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    companion object {
        val ZONE: ZoneId = ZoneId.of("Europe/Podgorica")
        private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        private fun r2(v: Double) = Math.round(v * 100.0) / 100.0

        private inline fun JSONArray.forEachObj(f: (JSONObject) -> Unit) { for (i in 0 until length()) f(getJSONObject(i)) }

        /** Fiskalni sertifikat (stand-in): svjež RSA ključ u PKCS12, napravljen JDK-ovim keytool-om. */
        private fun makeCert(pass: String): String {
            val f = File.createTempFile("stub-cert", ".p12").also { it.delete() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "fiskal", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Stub Fiskal", "-validity", "30", "-storetype", "PKCS12", "-keystore", f.path,
                "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
            check(p.waitFor() == 0) { "keytool: $out" }
            return Base64.getEncoder().encodeToString(f.readBytes()).also { f.delete() }
        }
    }
}
