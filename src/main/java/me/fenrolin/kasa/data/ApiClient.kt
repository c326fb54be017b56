/*
 * Wraps the cash register's REST API in suspend methods that build a JSON body or query string,
 * send it through one shared HTTP helper, and turn the reply into an ApiResult. That result
 * carries a parsed value, a server error or a network reason. Every API call goes through get or
 * post and then request, which runs on Dispatchers.IO, attaches the token and the optional
 * appVersion and deviceType headers, and maps status codes and exceptions to results. The two PDF
 * downloads instead use fetchPdf, which returns bytes or a message rather than an ApiResult. The
 * bootstrap payload is fetched as raw text and parsed separately by parseBootstrap, through the
 * file-level JSON mapping extensions at the bottom.
 */
package me.fenrolin.kasa.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klijent za REST API kase.
 *
 * Sve mrežne operacije idu na [Dispatchers.IO]; vraćaju [ApiResult].
 *
 * `appVersion`/`deviceType` se postavljaju nakon konstrukcije (setteri, ne
 * konstruktor).
 */
class ApiClient(var baseUrl: String = DEFAULT_BASE_URL) {

    companion object {
        /**
         * Every endpoint path starts with a slash and is appended to baseUrl by plain string
         * concatenation, so a baseUrl ending in a slash produces a double slash in each URL.
         */
        const val DEFAULT_BASE_URL = "https://api.pos-service.example/novafiskalnakasa/v1"
    }

    /**
     * Verzija aplikacije, šalje se u `X-App-Version` headeru svakog API
     * zahtjeva. Prazno (default) = header se ne šalje uopšte.
     */
    var appVersion: String = ""

    /**
     * Tip uređaja — šalje se u `X-Device-Type` headeru svakog API zahtjeva.
     * Prazno (default) = header se ne šalje uopšte.
     */
    var deviceType: String = ""

    /**
     * Provjera serijskog broja terminala.
     * Server vraća:
     *  - `registration_required=false, token` → već registrovan, odmah uđi.
     *  - `registration_required=true` → još nije registrovan; slijedi [register].
     */
    suspend fun pair(serial: String): ApiResult<PairResult> {
        // No token is passed, so request sends neither the Authorization nor the X-Auth-Token
        // header.
        val body = JSONObject().put("serial", serial)
        // Example: {"registration_required":false,"token":"t","device":{"korisnik_id":5}} gives
        // PairResult(false, "t", 5). Without a device object korisnikId is null, and with a device
        // object lacking korisnik_id, optInt yields 0.
        return post("/auth/pair.php", null, body) { o ->
            PairResult(
                registrationRequired = o.optBoolean("registration_required", false),
                token = o.optStringOrNull("token"),
                korisnikId = o.optJSONObject("device")?.optInt("korisnik_id"),
            )
        }
    }

    /** Registracija: serijski broj + username/password + instalacioni kod. */
    suspend fun register(
        serial: String,
        username: String,
        password: String,
        instalacioniKod: String,
    ): ApiResult<RegisterResult> {
        // The credentials travel only in the JSON body, which request writes as UTF-8.
        val body = JSONObject()
            .put("serial", serial)
            .put("username", username)
            .put("password", password)
            .put("instalacioni_kod", instalacioniKod)
        // getString throws when token is missing, and the throw happens inside request's try, so
        // the caller gets ApiResult.Network rather than Ok. Missing objekti or operators arrays
        // become empty lists through the nullable map helper.
        return post("/auth/register.php", null, body) { o ->
            RegisterResult(
                token = o.getString("token"),
                firma = o.optJSONObject("firma")?.toFirma(),
                objekti = o.optJSONArray("objekti").toObjekti(),
                operators = o.optJSONArray("operators").toOperators(),
                fiscal = o.optJSONObject("fiscal")?.toFiscalBundle(),
            )
        }
    }

    /** Sirovi bootstrap payload — kao string, bez parsiranja u [Bootstrap]. */
    suspend fun bootstrapRaw(token: String): ApiResult<String> =
        get("/sync/bootstrap.php", token) { it.toString() }

    /** Informacije o najnovijoj verziji aplikacije. Autorizacija se ne šalje. */
    suspend fun appVersion(): ApiResult<UpdateInfo> =
        get("/app-version.php", null) { o ->
            val native = o.optJSONObject("native")
            // This function shares its name with the appVersion property; the call form resolves
            // to this function and the bare name to the header value.
            val web = o.optJSONObject("web")
            // A missing native or web object yields empty version strings, null URLs and force
            // false instead of a failure.
            UpdateInfo(
                nativeLatest = native?.optString("latest").orEmpty(),
                nativeMin = native?.optString("min").orEmpty(),
                apkUrl = native?.optStringOrNull("apk_url"),
                force = native?.optBoolean("force") ?: false,
                webVersion = web?.optString("version").orEmpty(),
                webUrl = web?.optStringOrNull("url"),
            )
        }

    /** Parsira kompletan bootstrap JSON u [Bootstrap]. Pure — bez mreže i Androida. */
    fun parseBootstrap(text: String): Bootstrap = bootstrapFrom(JSONObject(text))

    /**
     * Maps each top-level bootstrap key to one field: absent arrays become empty lists and an
     * absent firma stays null, so a partial payload still yields a Bootstrap. There is no
     * ApiResult here, so a JSONException from malformed text or a non-object array element
     * propagates straight out of parseBootstrap.
     */
    private fun bootstrapFrom(o: JSONObject): Bootstrap {
        // settings_json may arrive as a nested object, which is re-serialized to text, or as a
        // string, which is used as is; when absent the field is an empty string.
        return Bootstrap(
            firma = o.optJSONObject("firma")?.toFirma(),
            objekti = o.optJSONArray("objekti").toObjekti(),
            operators = o.optJSONArray("operators").toOperators(),
            categories = o.optJSONArray("categories").toCategories(),
            paymentMethods = o.optJSONArray("payment_methods").toPaymentMethods(),
            items = o.optJSONArray("products").toItems(),
            taxRates = o.optJSONArray("tax_rates").toTaxRates(),
            kupci = o.optJSONArray("kupci").toKupci(),
            drzave = o.optJSONArray("drzave").toDrzave(),
            emailSettings = o.optJSONObject("email_settings").toEmailSettings(),
            permissions = o.optJSONObject("permissions").toPermissions(),
            settingsJson = o.optJSONObject("settings_json")?.toString()
                ?: o.optString("settings_json", ""),
            offlineKodovi = o.optJSONArray("offline_kod").toOfflineKodovi(),
        )
    }

    /** Javlja serveru izabrani objekat; vraća `active` stanje uređaja. */
    suspend fun announce(token: String, objekatId: Int): ApiResult<Boolean> {
        // The result is false when the reply has no active key.
        val body = JSONObject().put("objekat_id", objekatId)
        return post("/auth/announce.php", token, body) { it.optBoolean("active", false) }
    }

    /** Tekuće `active` stanje uređaja. */
    suspend fun deviceStatus(token: String): ApiResult<Boolean> =
        get("/auth/status.php", token) { it.optBoolean("active", false) }

    /**
     * Šalje serveru kompletan "settings" blob za ovaj uređaj.
     * `true` = sačuvano, `false` = odbijeno; mrežna greška dolazi kao [ApiResult.Network].
     */
    suspend fun saveDeviceSettings(
        token: String,
        settingsJson: String,
    ): ApiResult<Boolean> {
        // settingsJson is parsed before request is entered, so malformed text throws a
        // JSONException to the caller instead of returning an ApiResult. The server receives the
        // object nested under "settings".
        val body = JSONObject().put("settings", JSONObject(settingsJson))
        return post("/device/settings.php", token, body) { it.optBoolean("ok", false) }
    }

    /** Šalje serveru SMTP postavke uređaja. `true` = sačuvano. */
    suspend fun saveEmailSettings(token: String, e: EmailSettings): ApiResult<Boolean> {
        // These smtp_ and bcc_email keys are the same ones toEmailSettings reads back from
        // bootstrap, so the two mappings must change together.
        val body = JSONObject()
            .put("smtp_server", e.server)
            .put("smtp_port", e.port)
            .put("smtp_ssl", e.security)
            .put("smtp_user", e.user)
            .put("smtp_pass", e.pass)
            .put("smtp_potpis", e.potpis)
            .put("bcc_email", e.bcc)
        return post("/device/email-settings.php", token, body) { it.optBoolean("ok", false) }
    }

    /**
     * Javlja serveru izabrani objekat i operatera. `operatorId == null` (ili <= 0) =
     * izbor objekta bez operatera. Mrežna greška dolazi kao [ApiResult.Network].
     */
    suspend fun saveBinding(
        token: String,
        objekatId: Int,
        operatorId: Int?,
    ): ApiResult<Unit> {
        val body = JSONObject().put("objekat_id", objekatId)
        // Example: operatorId null, 0 or -3 leaves operator_id out of the body; 12 sends
        // "operator_id":12.
        if (operatorId != null && operatorId > 0) body.put("operator_id", operatorId)
        return post("/device/select.php", token, body) { Unit }
    }

    /**
     * Sinhronizuje fakturu; `recJson` je gotov invoice JSON.
     * Vraća raw odgovor servera.
     */
    suspend fun syncInvoice(token: String, recJson: String): ApiResult<JSONObject> =
        post("/invoices.php", token, JSONObject(recJson)) { it }

    /** GET binarni PDF `urlStr`-om i `token`-om; uspjeh → bajtovi, greška → poruka. */
    private fun fetchPdf(urlStr: String, token: String): Pair<ByteArray?, String?> {
        // Blocking and not suspend; both callers wrap it in withContext(Dispatchers.IO). The pair
        // is (bytes, null) on HTTP 200 and (null, message) in every other case.
        return try {
            // Sends the same X-App, X-Dist and version headers as request, but the token only as
            // Authorization, without X-Auth-Token or Accept.
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-App", "kasa")
                setRequestProperty("X-Dist", "direct")
                if (appVersion.isNotBlank()) setRequestProperty("X-App-Version", appVersion)
                if (deviceType.isNotBlank()) setRequestProperty("X-Device-Type", deviceType)
                // The connect timeout is 20 s here, against 15 s in request; the read timeout is
                // 60 s in both.
                connectTimeout = 20000
                readTimeout = 60000
            }
            // Only exactly 200 counts as success here; any other status, including other 2xx
            // codes, takes the error branch.
            if (conn.responseCode == 200) {
                Pair(conn.inputStream.use { it.readBytes() }, null)
            } else {
                // Each step of reading the error body is wrapped in runCatching, so a missing
                // stream or non-JSON body falls back to the default text instead of throwing.
                val raw = runCatching { conn.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } }.getOrNull()
                // Example: HTTP 404 with {"error":{"message":"Nema fakture"}} gives "Server (HTTP
                // 404): Nema fakture". A blank or missing message becomes null, so the default PDF
                // text is used.
                val msg = runCatching { JSONObject(raw ?: "").optJSONObject("error")?.optString("message") }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                Pair(null, "Server (HTTP ${conn.responseCode}): ${msg ?: "PDF servis nije dostupan"}")
            }
        } catch (ex: Exception) {
            // Any exception, from URL parsing through reading the stream, is turned into the same
            // reason text that request uses.
            Pair(null, "Nema veze sa serverom — ${mrezniRazlog(ex)}")
        }
    }

    /** Kod jezika: zadati `lang`, inače trenutni jezik interfejsa (`Loc.lang`). */
    private fun langCode(lang: AppLang?) = (lang ?: Loc.lang).code

    /** `&lang=en` samo kad je jezik engleski, inače prazno. */
    private fun pdfLangParam(lang: AppLang?) =
        if (langCode(lang) == "en") "&lang=en" else ""

    /** PDF fakture koji renderuje server, po `local_uid`. */
    suspend fun invoicePdf(token: String, localUid: String, lang: AppLang? = null): Pair<ByteArray?, String?> =
        withContext(Dispatchers.IO) {
            // localUid is URL-encoded, so characters such as & or spaces cannot break the query.
            // The language parameter is appended only for English.
            fetchPdf(baseUrl + "/invoice-pdf.php?local_uid=${URLEncoder.encode(localUid, "UTF-8")}${pdfLangParam(lang)}", token)
        }

    /** Server šalje PDF fakture (po `local_uid`) na e-mail. */
    suspend fun emailInvoice(token: String, localUid: String, email: String, lang: AppLang? = null): ApiResult<Boolean> {
        // Unlike the PDF query, the language code is always sent here, whatever it is.
        val body = JSONObject().put("local_uid", localUid).put("email", email).put("lang", langCode(lang))
        return post("/invoice-email.php", token, body) { it.optBoolean("ok", false) }
    }

    /** Lista izdatih faktura objekta; opcioni filteri se dodaju u upit samo kad su zadati. */
    suspend fun invoicesList(
        token: String,
        objekatId: Int,
        gotovinski: Int? = null,
        limit: Int = 100,
        offset: Int = 0,
        q: String? = null,
        fisk: Int? = null,
    ): ApiResult<List<PastInvoice>> {
        // Each optional filter adds its own &name=value pair only when given. Example: gotovinski
        // 1, q " " and fisk null give "...&offset=0&gotovinski=1", because a blank q is dropped.
        val gotovinskiParam = gotovinski?.let { "&gotovinski=$it" }.orEmpty()
        val qParam = q?.takeIf { it.isNotBlank() }?.let { "&q=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val fiskParam = fisk?.let { "&fisk=$it" }.orEmpty()
        return get(
            "/invoices-list.php?objekat_id=$objekatId&limit=$limit&offset=$offset$gotovinskiParam$qParam$fiskParam",
            token,
        ) { o ->
            val arr = o.optJSONArray("invoices")
            // arr!! is only reached when the length is positive, which requires arr to be
            // non-null, so a missing invoices array yields an empty list. The arguments are
            // positional in PastInvoice's constructor order, so reordering its parameters would
            // swap fields of the same type without a compile error.
            List(arr?.length() ?: 0) { i ->
                val x = arr!!.optJSONObject(i)
                PastInvoice(
                    x.optInt("id"),
                    x.optString("broj"),
                    x.optString("datum"),
                    x.optDouble("iznos", 0.0),
                    x.optBoolean("gotovinski"),
                    x.optString("kupac"),
                    x.optString("ikof"),
                    x.optString("jikr"),
                    x.optBoolean("fiskalizovana"),
                    x.optBoolean("storno"),
                    x.optBoolean("stornirana"),
                    x.optInt("tip"),
                    x.optBoolean("order"),
                    x.optBoolean("sumarni"),
                    x.optBoolean("u_sumarnom"),
                    x.optInt("kupac_id"),
                )
            }
        }
    }

    /** Kompletna faktura po `id` (raw JSON). */
    suspend fun invoiceReceipt(token: String, id: Int): ApiResult<JSONObject> =
        get("/invoice-get.php?id=$id", token) { it }

    /** Stavke fakture po `id`. */
    suspend fun invoiceItems(token: String, id: Int): ApiResult<List<DupItem>> =
        get("/invoice-get.php?id=$id", token) { o ->
            val arr = o.optJSONArray("items")
            // Same endpoint as invoiceReceipt, but only the items array is mapped. Missing numeric
            // fields default to 0.0.
            List(arr?.length() ?: 0) { i ->
                val x = arr!!.optJSONObject(i)
                DupItem(
                    x.optString("naziv"),
                    x.optString("opis"),
                    x.optString("jm"),
                    x.optDouble("qty", 0.0),
                    x.optDouble("price", 0.0),
                    x.optDouble("discount_pct", 0.0),
                    x.optDouble("porez", 0.0),
                )
            }
        }

    /** Sumarni računi kupca. */
    suspend fun sumarniList(token: String, kupacId: Int): ApiResult<List<SumarniInfo>> =
        get("/sumarni.php?action=list&kupac_id=$kupacId", token) { o ->
            val arr = o.optJSONArray("sumarni")
            // Same null-array guard as invoicesList; a reply without sumarni gives an empty list.
            List(arr?.length() ?: 0) { i ->
                val x = arr!!.optJSONObject(i)
                SumarniInfo(
                    x.optInt("id"),
                    x.optString("broj"),
                    x.optString("kupac"),
                    x.optInt("br_ordera"),
                    x.optDouble("iznos", 0.0),
                )
            }
        }

    /**
     * The sumarni actions share one endpoint, told apart by the action query parameter. Each
     * action returns the raw reply object for the caller to read.
     */
    suspend fun sumarniCreate(token: String, kupacId: Int): ApiResult<JSONObject> {
        val body = JSONObject().put("kupac_id", kupacId)
        return post("/sumarni.php?action=create", token, body) { it }
    }

    /**
     * Links an order to a summary invoice by both ids.
     */
    suspend fun sumarniAdd(token: String, orderId: Int, sumarniId: Int): ApiResult<JSONObject> {
        val body = JSONObject().put("order_id", orderId).put("sumarni_id", sumarniId)
        return post("/sumarni.php?action=add", token, body) { it }
    }

    /**
     * Only the order id is sent; no summary id is given.
     */
    suspend fun sumarniRemove(token: String, orderId: Int): ApiResult<JSONObject> {
        val body = JSONObject().put("order_id", orderId)
        return post("/sumarni.php?action=remove", token, body) { it }
    }

    /**
     * Fiscalization is attributed to the operator given by operatorId.
     */
    suspend fun sumarniFiscalize(token: String, sumarniId: Int, operatorId: Int): ApiResult<JSONObject> {
        val body = JSONObject().put("sumarni_id", sumarniId).put("operator_id", operatorId)
        return post("/sumarni.php?action=fiscalize", token, body) { it }
    }

    /** Storno fakture. */
    suspend fun invoiceStorno(token: String, id: Int, localUid: String, operatorId: Int): ApiResult<JSONObject> {
        // The server id and local_uid are both sent in one body along with the operator.
        val body = JSONObject().put("id", id).put("local_uid", localUid).put("operator_id", operatorId)
        return post("/invoice-storno.php", token, body) { it }
    }

    /** Uplata avansa za kupca. */
    suspend fun avansAdd(
        token: String,
        kupacId: Int,
        iznos: String,
        objekatId: Int,
        operatorId: Int,
        localUid: String,
    ): ApiResult<JSONObject> {
        // iznos is sent as a JSON string, not a number, so its textual form reaches the server
        // exactly as the caller formatted it.
        val body = JSONObject()
            .put("kupac_id", kupacId)
            .put("iznos", iznos)
            .put("objekat_id", objekatId)
            .put("operator_id", operatorId)
            .put("local_uid", localUid)
        return post("/avans-add.php", token, body) { it }
    }

    /** Stanje avansa kupca. */
    suspend fun avansBalance(token: String, kupacId: Int): ApiResult<JSONObject> =
        get("/avans-balance.php?kupac_id=$kupacId", token) { it }

    /** Podrazumijevane vrijednosti za ENU kontrolu objekta. */
    suspend fun enuDefaults(token: String, objekatId: Int): ApiResult<JSONObject> =
        get("/enu-kontrola.php?objekat_id=$objekatId", token) { it }

    /** ENU kontrola. */
    suspend fun enuKontrola(
        token: String,
        objekatId: Int,
        pib: String,
        pj: String,
        enu: String,
        kodSofta: String,
        datum: String,
        vrijeme: String,
        broj: Int,
        godina: Int,
        iznos: String,
    ): ApiResult<JSONObject> {
        // The values go into the body as given: broj and godina as JSON numbers, iznos as a
        // string.
        val body = JSONObject()
            .put("objekat_id", objekatId)
            .put("pib", pib)
            .put("pj", pj)
            .put("enu", enu)
            .put("kod_softa", kodSofta)
            .put("datum", datum)
            .put("vrijeme", vrijeme)
            .put("broj", broj)
            .put("godina", godina)
            .put("iznos", iznos)
        return post("/enu-kontrola.php", token, body) { it }
    }

    /** PDF fakture koji renderuje server, po `id`. */
    suspend fun invoicePdfById(token: String, id: Int, lang: AppLang? = null): Pair<ByteArray?, String?> =
        withContext(Dispatchers.IO) {
            // id is an Int, so unlike localUid in invoicePdf it needs no URL encoding.
            fetchPdf(baseUrl + "/invoice-pdf.php?id=$id" + pdfLangParam(lang), token)
        }

    /** Server šalje PDF fakture (po `id`) na e-mail. */
    suspend fun emailInvoiceById(token: String, id: Int, email: String, lang: AppLang? = null): ApiResult<Boolean> {
        // Same endpoint as emailInvoice, but the invoice is keyed by izlazna_faktura_id instead of
        // local_uid.
        val body = JSONObject().put("izlazna_faktura_id", id).put("email", email).put("lang", langCode(lang))
        return post("/invoice-email.php", token, body) { it.optBoolean("ok", false) }
    }

    /** Posljednji iskorišćeni redni broj za objekat/godinu. */
    suspend fun fetchOrdinalLast(
        token: String,
        objekatId: Int,
        godina: Int,
        gotovinski: Boolean = true,
    ): ApiResult<Int> {
        // The Boolean is sent as 1 or 0.
        val body = JSONObject()
            .put("objekat_id", objekatId)
            .put("godina", godina)
            .put("gotovinski", if (gotovinski) 1 else 0)
        // A reply without last yields 0.
        return post("/device/next-ordinal.php", token, body) { it.optInt("last", 0) }
    }

    /** Vrijeme servera. Autorizacija se ne šalje. */
    suspend fun serverTime(): ApiResult<ServerTime> =
        get("/time.php", null) { o ->
            ServerTime(o.optLong("epoch", 0L), o.optString("date"), o.optString("iso"))
        }

    /**
     * recJson is parsed before the request, so malformed input throws to the caller. The result is
     * true only when the reply has ok set to true.
     */
    suspend fun syncDeposit(token: String, recJson: String): ApiResult<Boolean> =
        post("/device/deposit.php", token, JSONObject(recJson)) { it.optBoolean("ok", false) }

    /** Šalje offline log; vraća broj primljenih stavki. */
    suspend fun sendOfflineLog(token: String, stavkeJson: String): ApiResult<Int> {
        // stavkeJson must be JSON array text; it is parsed before the request, so malformed text
        // throws to the caller. A reply without primljeno counts as 0.
        val body = JSONObject().put("stavke", JSONArray(stavkeJson))
        return post("/device/offline-log.php", token, body) { it.optInt("primljeno", 0) }
    }

    /** Stanje dana: (datum, početni depozit, podizanje ili zatvoren dan). */
    suspend fun dayStatus(token: String, objekatId: Int): ApiResult<Triple<String, Boolean, Boolean>> {
        val body = JSONObject().put("objekat_id", objekatId)
        // Example: {"date":"d","initial":true,"withdraw":false,"closed":true} gives ("d", true,
        // true). The third element merges withdraw and closed, so callers cannot tell them apart.
        return post("/day/status.php", token, body) { o ->
            Triple(
                o.optString("date"),
                o.optBoolean("initial"),
                o.optBoolean("withdraw") || o.optBoolean("closed"),
            )
        }
    }

    /** Otvara ili zatvara dan. */
    suspend fun markDay(token: String, objekatId: Int, datum: String, close: Boolean): ApiResult<Boolean> {
        // close = true sends action "close"; false sends "open".
        val body = JSONObject()
            .put("objekat_id", objekatId)
            .put("datum", datum)
            .put("action", if (close) "close" else "open")
        return post("/day/mark.php", token, body) { it.optBoolean("ok", false) }
    }

    /** Zbirni izvještaj za objekat i datumski raspon; vraća raw odgovor servera. */
    suspend fun report(
        token: String,
        type: String,
        objekatId: Int,
        od: String,
        doDatum: String,
    ): ApiResult<JSONObject> {
        // The end date goes under the key "do"; the parameter is named doDatum because do is a
        // Kotlin keyword.
        val body = JSONObject()
            .put("type", type)
            .put("objekat_id", objekatId)
            .put("od", od)
            .put("do", doDatum)
        return post("/reports.php", token, body) { it }
    }

    /** Server šalje izvještaj na e-mail. Vraća `sent_to`. */
    suspend fun emailReport(
        token: String,
        type: String,
        objekatId: Int,
        od: String,
        doDatum: String,
        operater: String = "",
        operaterKod: String = "",
        datetime: String = "",
        email: String = "",
    ): ApiResult<String> {
        // Every optional argument is sent even when empty, so the server receives empty strings
        // rather than missing keys. The result is "" when sent_to is absent.
        val body = JSONObject()
            .put("type", type)
            .put("objekat_id", objekatId)
            .put("od", od)
            .put("do", doDatum)
            .put("email", email)
            .put("operater", operater)
            .put("operater_kod", operaterKod)
            .put("datetime", datetime)
        return post("/reports-email.php", token, body) { it.optString("sent_to") }
    }

    /** Upis artikla. Vraća server-assigned `uid` + `existing`. */
    suspend fun createArtikal(token: String, body: JSONObject): ApiResult<Pair<String, Boolean>> =
        post("/device/artikal.php", token, body) {
            // A reply lacking these keys gives uid "" and existing false.
            it.optString("uid") to it.optBoolean("existing", false)
        }

    /** Operacija nad kategorijom. */
    suspend fun kategorijaOp(token: String, body: JSONObject): ApiResult<Unit> =
        post("/device/kategorija.php", token, body) { Unit }

    /**
     * Kupac iz unosne forme: `editId` (>0 → šalje se kao `id`) + svi podaci.
     * Vraća kupca kako ga je server sačuvao.
     */
    suspend fun createKupac(
        token: String,
        naziv: String,
        pib: String,
        adresa: String,
        grad: String,
        drzava: String,
        email: String = "",
        telefon: String = "",
        editId: Int = 0,
    ): ApiResult<Kupac> {
        val body = JSONObject()
            .put("naziv", naziv)
            .put("pib", pib)
            .put("adresa", adresa)
            .put("grad", grad)
            .put("drzava", drzava)
            .put("email", email)
            .put("telefon", telefon)
        // Only a positive editId adds an id key; with the default 0 the body carries no id at all.
        if (editId > 0) body.put("id", editId)
        // The reply is mapped like toKupci, with drzava falling back to "MNE". rokPlacanjaDana is
        // not read here, so it takes Kupac's default.
        return post("/device/kupac.php", token, body) { o ->
            Kupac(
                id = o.optInt("id"),
                naziv = o.optString("naziv"),
                pib = o.optString("pib"),
                adresa = o.optString("adresa"),
                grad = o.optString("grad"),
                drzava = o.optString("drzava", "MNE"),
                email = o.optString("email"),
                telefon = o.optString("telefon"),
            )
        }
    }

    /**
     * Odjava uređaja uz lozinku kao potvrdu. `objekatId` se šalje samo kad je > 0.
     * Vraća `logout_token`.
     */
    suspend fun deviceLogout(token: String, password: String, objekatId: Int): ApiResult<String> {
        val body = JSONObject().put("password", password)
        // An objekatId of 0 or less omits the key.
        if (objekatId > 0) body.put("objekat_id", objekatId)
        return post("/device/logout.php", token, body) {
            // A reply without logout_token yields an empty string.
            it.optString("logout_token")
        }
    }

    // MARK: - http helpers

    private suspend fun <T> get(
        path: String,
        token: String?,
        parse: (JSONObject) -> T,
    ) = request("GET", path, token, null, parse)

    /**
     * get and post differ only in method and body; get passes null, so request skips doOutput and
     * Content-Type.
     */
    private suspend fun <T> post(
        path: String,
        token: String?,
        body: JSONObject,
        parse: (JSONObject) -> T,
    ) = request("POST", path, token, body, parse)

    /**
     * Jedna mrežna operacija; mapira greške u [ApiResult]. Greške servera se čitaju
     * iz `{"error":{"code","message"}}`.
     *
     * `connectTimeout` (uspostavljanje veze) je kraći od `readTimeout` (čekanje odgovora).
     */
    private suspend fun <T> request(
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // The connection is declared outside try so that finally can disconnect it even when a
        // later step throws.
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // 15 s to establish the connection, 60 s to wait for data.
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Accept", "application/json")
                // Token ide i u Authorization i u X-Auth-Token header
                if (token != null) {
                    // token is null for pair, register, appVersion() and serverTime; in those
                    // calls neither auth header is set.
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("X-Auth-Token", token)
                }
                // isNotBlank also skips whitespace-only values, so such a header is never sent
                // empty.
                if (appVersion.isNotBlank()) setRequestProperty("X-App-Version", appVersion)
                if (deviceType.isNotBlank()) setRequestProperty("X-Device-Type", deviceType)
                setRequestProperty("X-App", "kasa")
                setRequestProperty("X-Dist", "direct")
            }
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading the code performs the exchange when there is no body, and throws on
            // connection failure; that throw lands in catch.
            val code = conn.responseCode
            // errorStream may be null, for example when the response has no body; text then
            // becomes "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use(BufferedReader::readText)
            } ?: ""
            // A blank body becomes an empty object, so parse lambdas see their defaults. Non-JSON
            // text throws a JSONException here, even on 2xx, and is reported as Network.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)

            if (code in 200..299) {
                ApiResult.Ok(parse(json))
            } else {
                // Example: 403 with {"error":{"code":"inactive","message":"m"}} gives
                // Err("inactive", "m", 403). A body without an error object gives Err("http_403",
                // "Greška (403)", 403).
                val err = json.optJSONObject("error")
                ApiResult.Err(
                    code = err?.optString("code") ?: "http_$code",
                    message = err?.optString("message") ?: "Greška ($code)",
                    httpStatus = code,
                )
            }
        } catch (ex: Exception) {
            // Any exception thrown inside the try, including ones raised by parse, becomes a
            // network reason.
            ApiResult.Network(mrezniRazlog(ex))
        } finally {
            // Runs on every path, including success and exceptions.
            conn?.disconnect()
        }
    }

    /**
     * Konkretna poruka o uzroku mrežne greške umjesto jedne generičke — razlikuje
     * da li nema internet veze, da li server ne odgovara, da li sigurna veza nije
     * uspostavljena ili je veza prekinuta.
     */
    private fun mrezniRazlog(ex: Exception): String {
        // Logs the exception class and stack trace before choosing the user-facing text.
        android.util.Log.w("ApiClient", "mrežna greška: ${ex.javaClass.simpleName}", ex)
        // Order matters here: ConnectException is a subclass of SocketException, so testing
        // SocketException first would hide the more specific text.
        return when (ex) {
            is java.net.UnknownHostException -> "nema internet veze"
            is java.net.SocketTimeoutException -> "server ne odgovara (isteklo vrijeme čekanja)"
            is javax.net.ssl.SSLException -> "sigurna veza nije uspostavljena — provjerite datum i vrijeme uređaja"
            is java.net.ConnectException -> "server trenutno nije dostupan"
            is java.net.SocketException -> "veza je prekinuta"
            else -> "veza sa serverom nije uspjela"
        }
    }
}

/**
 * A missing key and a JSON null both give null; any other value is returned through optString.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

/**
 * Missing string fields become "" and a missing rok_placanja_dana becomes 0.
 */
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
 * Shared by all array mappers: a null array gives an empty list, and getJSONObject throws when an
 * element is not an object.
 */
private inline fun <T> JSONArray?.map(block: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { block(getJSONObject(it)) }

/**
 * gotovinski defaults to true when the key is missing.
 */
private fun JSONArray?.toObjekti() = map {
    Objekat(it.optInt("id"), it.optString("name"), it.optString("adresa"),
        it.optString("pj"), it.optString("enu"), it.optBoolean("gotovinski", true))
}

/**
 * pin is null when missing or JSON null, while a missing kod becomes "".
 */
private fun JSONArray?.toOperators() = map {
    Operator(it.optInt("id"), it.optString("name"), it.optStringOrNull("pin"), it.optString("kod"))
}

/**
 * A missing rate becomes 0.0.
 */
private fun JSONArray?.toTaxRates() = map { TaxRate(it.optInt("id"), it.optDouble("rate", 0.0)) }

/**
 * drzava falls back to "MNE" when absent, unlike the other strings, which fall back to "".
 */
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
        rokPlacanjaDana = if (it.isNull("rok_placanja")) null else it.optInt("rok_placanja"),
    )
}

/**
 * Missing keys give empty strings.
 */
private fun JSONArray?.toDrzave() = map {
    Drzava(drzava = it.optString("drzava"), naziv = it.optString("naziv"))
}

/**
 * A null object gives EmailSettings defaults. An object lacking smtp_port gives port 587.
 */
private fun JSONObject?.toEmailSettings() = if (this == null) EmailSettings() else EmailSettings(
    server = optString("smtp_server"),
    port = optInt("smtp_port", 587),
    security = optString("smtp_ssl"),
    user = optString("smtp_user"),
    pass = optString("smtp_pass"),
    potpis = optString("smtp_potpis"),
    bcc = optString("bcc_email"),
)

/**
 * Certificate fields are kept as the strings received. zvanicno is false when missing.
 */
private fun JSONObject.toFiscalBundle() = FiscalBundle(
    pib = optString("pib"),
    kodSofta = optString("kod_softa"),
    zvanicno = optBoolean("zvanicno", false),
    cert = optString("cert"),
    certPass = optString("cert_pass"),
    certCash = optString("cert_cash"),
    certCashPass = optString("cert_cash_pass"),
)

/**
 * Fields are positional in PaymentMethod order: id, code, name, type.
 */
private fun JSONArray?.toPaymentMethods() = map {
    PaymentMethod(it.optInt("id"), it.optString("code"), it.optString("name"), it.optString("type"))
}

/**
 * Within a present object every missing flag reads as true and default_unos as null. A missing
 * object falls back to Permissions() defaults.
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
    // Example: {"datum":"","kod":"X"} is mapped and then dropped by the filter.
    OfflineKod(it.optString("datum"), it.optString("kod"))
}.filter { it.datum.isNotBlank() && it.kod.isNotBlank() }

/**
 * Int counterpart of optStringOrNull: a missing or null key gives null instead of the 0 that
 * optInt would return.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/**
 * kasa defaults to true and level to 1. objekti is null when the key is absent but an empty list
 * for an empty array, so the two cases stay distinct; non-integer elements become 0.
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
 * price and priceAction stay strings as received. taxId, g1 to g3 and categoryId are null when
 * missing, active defaults to true and used to false.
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
