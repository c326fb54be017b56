/*
 * Holds the Compose-observable state of a point-of-sale app and drives it from startup to the
 * ready till. The init block applies the saved language and launches two coroutines at once: a
 * silent version check and start(). start() uses a saved token or pairs the device serial, and
 * register, confirmObjekatForApproval and pollApproval then move state through NeedRegister,
 * PickObjekatApproval and PendingApproval until loadHome sets Ready. Most settings are written to
 * Prefs and to a matching observable field together, and saveSettings pushes them to the server.
 * Receipts and deposits are kept locally as JSON lines: recapOf and mergePendingIntoReport fold
 * them into report totals, and syncPendingNow sends them in order.
 */
package me.fenrolin.kasa

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.fenrolin.kasa.data.ApiClient
import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.DeviceId
import me.fenrolin.kasa.data.Item
import me.fenrolin.kasa.data.Kupac
import me.fenrolin.kasa.data.Loc
import me.fenrolin.kasa.data.Objekat
import me.fenrolin.kasa.data.Operator
import me.fenrolin.kasa.data.PaymentMethod
import me.fenrolin.kasa.data.Prefs
import me.fenrolin.kasa.data.Printer
import me.fenrolin.kasa.data.PrintResult
import me.fenrolin.kasa.data.TaxRate
import me.fenrolin.kasa.data.UpdateInfo
import me.fenrolin.kasa.data.Updater
import me.fenrolin.kasa.data.WebBundle
import me.fenrolin.kasa.data.t
import me.fenrolin.kasa.ui.CartLine
import me.fenrolin.kasa.ui.InfoVrsta
import me.fenrolin.kasa.ui.ThemeMode
import org.json.JSONArray
import org.json.JSONObject

private const val UI_VERSION = "1.0"

/** Stanje aplikacije: start (verzija, jezik, registracija, bootstrap), izbor objekta/operatera i kasa. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Persistent store; it is read during construction to seed most of the observable fields
     * below.
     */
    val prefs = Prefs(app)
    /**
     * The client is built once, with the base URL stored at construction time; logout later copies
     * its baseUrl back into Prefs after clearing them.
     */
    val api = ApiClient(prefs.baseUrl).apply {
        appVersion = BuildConfig.VERSION_NAME
        deviceType = "android"
    }
    /**
     * Device identifier used for pairing and registration, and carried into every non-ready
     * UiState.
     */
    private val serial = DeviceId.get(app)

    /**
     * Only this class assigns the startup state. It moves from Loading to Ready, NeedRegister,
     * PickObjekatApproval, PendingApproval or Failed, and retry() or reload() can start the cycle
     * again.
     */
    var state by mutableStateOf<UiState>(UiState.Loading); private set

    // ===== Ažuriranje =====
    var updateInfo by mutableStateOf<UpdateInfo?>(null); private set
    /**
     * Computed in provjeriVerziju: true when the installed version is below nativeMin, or when
     * force is set and it is below nativeLatest.
     */
    var updateRequired by mutableStateOf(false); private set
    var updateBusy by mutableStateOf(false); private set
    /**
     * Build-time flag, exposed so the UI can choose between sideloaded APK updates and the store.
     */
    val sideloadUpdates = BuildConfig.SIDELOAD_UPDATES
    var showUpdate by mutableStateOf(false)

    // ===== Jezik, licenca, izbor =====
    var langChosen by mutableStateOf(prefs.appLang.isNotBlank()); private set
    /**
     * Observable copy of prefs.licencaDo, so licencaZakljucana and licencaDanaDoIsteka recompute
     * when loadHome or logout changes it. Both values are fixed-width year-month-day strings, so
     * comparing them as strings gives chronological order.
     */
    private var licencaDo by mutableStateOf(prefs.licencaDo)
    /** Licenca je istekla kad je zapamćeni datum prošao; bez datuma nema zaključavanja. */
    val licencaZakljucana get() = licencaDo.isNotBlank() && licencaDo < danas()
    /** Dana do isteka licence (0 = danas); null bez datuma. */
    val licencaDanaDoIsteka: Long?
        get() = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(licencaDo)!!.time }.getOrNull()
            ?.let { (it - SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(danas())!!.time) / 86_400_000L }
    /**
     * Day on which the license notice was last acknowledged; licencaVidjena sets it to danas().
     */
    var licencaVidjenDan by mutableStateOf(prefs.licencaVidjenDan); private set
    /**
     * A value of 0 means no object is chosen. changeObjekat and logout reset it to 0, and
     * rememberObjekat sets it.
     */
    var objekatId by mutableIntStateOf(prefs.objekatId); private set
    var operatorId by mutableIntStateOf(prefs.operatorId); private set
    /**
     * Operator whose PIN is still being entered. pickOperator sets it, and verifyOperatorPin (on a
     * match) or cancelOperatorPin clears it.
     */
    var pendingOperator by mutableStateOf<Operator?>(null); private set

    // ===== Prozor =====
    private var poruka by mutableStateOf<String?>(null)
    /** Poruka korisniku; postavljena bez vrste (mimo showInfo) je obična informacija. */
    var infoMessage: String?
        get() = poruka
        set(v) { poruka = v; infoVrsta = InfoVrsta.INFO }
    /**
     * Setting infoMessage resets this to INFO, so showInfo assigns the message first and the kind
     * second.
     */
    internal var infoVrsta by mutableStateOf(InfoVrsta.INFO); private set
    /**
     * The theme is stored as an ordinal; an out-of-range value falls back to LIGHT.
     */
    var themeMode by mutableStateOf(ThemeMode.entries.getOrElse(prefs.themeMode) { ThemeMode.LIGHT }); private set
    var uiScale by mutableFloatStateOf(prefs.uiScale); private set
    /**
     * Multiplying by 1000L makes the result a Long.
     */
    val lockTimeoutMs get() = prefs.lockTimeoutSec * 1000L

    // ===== Štampač =====
    var printerType by mutableStateOf(prefs.printerType); private set
    /**
     * The printer fields mirror Prefs. Only setPrinter, setPrinterWidth and reloadSettings change
     * them, and each time they change Prefs along with them.
     */
    var printerName by mutableStateOf(prefs.printerName); private set
    var printerAddress by mutableStateOf(prefs.printerAddress); private set
    var printerWidthMm by mutableIntStateOf(prefs.printerWidthMm); private set

    // ===== Kasa: korpa, kupac, pregled =====
    internal val cart = mutableStateListOf<CartLine>()
    /**
     * clearCart resets the chosen customer together with the cart lines.
     */
    var selectedKupac by mutableStateOf<Kupac?>(null)
    /**
     * The preview fields (text, QR bitmap, id, title, loading flag) are filled by printText when
     * the printer type is "none".
     */
    var previewReceiptText by mutableStateOf("")
    var previewReceiptQr by mutableStateOf<android.graphics.Bitmap?>(null)
    var previewId by mutableIntStateOf(0)
    var previewBroj by mutableStateOf("")
    var previewLoading by mutableStateOf(false)
    var invNapomena by mutableStateOf("")
    /**
     * A null value means no web page is shown; closeWeb sets it back to null.
     */
    var webPage by mutableStateOf<String?>(null)
    /** Broj zapisa koji čekaju slanje (računi i depoziti). */
    var pendingCount by mutableIntStateOf(prefs.pendingReceiptsCount())
    var syncBusy by mutableStateOf(false)
    /**
     * startDay and endDay set this, and clear it only after openDay or closeDay has returned.
     */
    var dayBusy by mutableStateOf(false)
    /** Zašto se danas ne mogu izdavati računi (null = mogu). */
    var danBlok by mutableStateOf(danBlokira())
    /** Ranija faktura na koju se poziva knjižno plaćanje. */
    var creditRef by mutableStateOf<me.fenrolin.kasa.data.PastInvoice?>(null)
    /**
     * Filled by loadCreditRefs after openCreditRef shows the dialog.
     */
    var creditRefList by mutableStateOf<List<me.fenrolin.kasa.data.PastInvoice>>(emptyList())
    /** Stranice PDF pregleda (null = zatvoren). */
    var pdfPages by mutableStateOf<List<android.graphics.Bitmap>?>(null)
    /** Način plaćanja računa koji čeka dnevni offline kod. */
    var offlineKodZa by mutableStateOf<PaymentMethod?>(null)
    /** Polja fakture (extra) računa koji čeka dnevni offline kod. */
    internal var offlineExtra = JSONObject()

    // ===== Zauzetost =====
    var artikalBusy by mutableStateOf(false)
    var efBusy by mutableStateOf(false)
    var catBusy by mutableStateOf(false)
    var reportBusy by mutableStateOf(false)

    // ===== Faktura poslije izdavanja =====
    var efInvoiceUid by mutableStateOf("")
    /**
     * efInvoiceUid identifies the invoice that openEfPdf fetches as a PDF.
     */
    var efInvoiceSynced by mutableStateOf(false)
    var efInvoiceEmailPrefill by mutableStateOf("")

    // ===== Dijalozi (jedan flag po dijalogu) =====
    var showOptions by mutableStateOf(false)
    var showSettings by mutableStateOf(false)
    var showPayment by mutableStateOf(false)
    var showOpenDay by mutableStateOf(false)
    var showAvans by mutableStateOf(false)
    var showCreditRef by mutableStateOf(false)
    var showEditPicker by mutableStateOf(false)
    var showEfInvoice by mutableStateOf(false)
    var showEmail by mutableStateOf(false)
    var showEmailSettings by mutableStateOf(false)
    var showEnu by mutableStateOf(false)
    var showFreeService by mutableStateOf(false)
    var showKupacAdmin by mutableStateOf(false)
    var showKupci by mutableStateOf(false)
    /**
     * Index into cart of the line being edited, or null when the editor is closed; a successful
     * updateLine clears it.
     */
    var editLineIndex by mutableStateOf<Int?>(null)
    var showLogoutAuth by mutableStateOf(false)
    /** Tip nove stavke ("product"/"service") dok je forma otvorena. */
    var showArtikal by mutableStateOf<String?>(null)
    /**
     * Item being edited in the item form; closeNewArtikal and dismissAllDialogs clear it together
     * with showArtikal.
     */
    var editArtikalItem by mutableStateOf<Item?>(null)
    var showOperatorPicker by mutableStateOf(false)
    var showPending by mutableStateOf(false)
    var showPreview by mutableStateOf(false)
    var showReports by mutableStateOf(false)
    var showNapomenaEditor by mutableStateOf(false)
    var showPrinter by mutableStateOf(false)

    /**
     * True while any dialog flag is set. A pending info message, an offline-code request and open
     * PDF pages also count as open.
     */
    val anyDialogOpen
        get() = showOptions || showSettings || showPayment || showOpenDay || showAvans || showCreditRef ||
            showEditPicker || showEfInvoice || showEmail || showEmailSettings || showEnu || showFreeService ||
            showKupacAdmin || showKupci || editLineIndex != null || showLogoutAuth || showArtikal != null ||
            showOperatorPicker || showPending || showPreview || showReports || showNapomenaEditor || showInvoices ||
            infoMessage != null || offlineKodZa != null || pdfPages != null

    /**
     * The language is applied before any coroutine starts. The version check (errors not reported)
     * and start() run as independent coroutines.
     */
    init {
        if (prefs.appLang.isNotBlank()) Loc.set(prefs.appLang)
        viewModelScope.launch { provjeriVerziju(javi = false) }
        viewModelScope.launch { start() }
    }

    // ===== Start =====

    private suspend fun start() {
        // Resetting to Loading lets retry() show progress again after a failure.
        state = UiState.Loading
        // A saved, non-blank token skips pairing entirely; the return leaves start() once loadHome
        // has finished.
        prefs.token?.takeIf { it.isNotBlank() }?.let { loadHome(it); return }
        // Pairing by serial gives one of three outcomes. A token with no registration required is
        // stored and the home data is loaded. Anything else that succeeds leads to the
        // registration form. An error leads to Failed.
        when (val r = api.pair(serial)) {
            is ApiResult.Ok -> {
                // A missing or blank token leads to NeedRegister even when registrationRequired is
                // false.
                val tok = r.data.token
                if (!r.data.registrationRequired && !tok.isNullOrBlank()) {
                    prefs.token = tok
                    loadHome(tok)
                } else state = UiState.NeedRegister(serial)
            }
            is ApiResult.Err -> state = UiState.Failed(r.message.ifBlank { r.code }, serial)
            is ApiResult.Network -> state = UiState.Failed(r.message, serial)
        }
    }

    /**
     * Runs the whole start sequence again, including the saved-token check.
     */
    fun retry() { viewModelScope.launch { start() } }

    /**
     * The code is stored, applied and marked as chosen at once, so the next launch skips language
     * selection.
     */
    fun chooseLang(code: String) {
        prefs.appLang = code
        Loc.set(code)
        langChosen = true
    }

    /**
     * Ignored unless the registration form is showing. s is captured before submitting is set, and
     * error branches copy s with submitting=false so the form can be retried.
     */
    fun register(pib: String, pass: String, code: String) {
        val s = state as? UiState.NeedRegister ?: return
        state = s.copy(submitting = true, error = null)
        viewModelScope.launch {
            // PIB and code are trimmed before sending; the password is sent exactly as typed.
            when (val r = api.register(s.serial, pib.trim(), pass, code.trim())) {
                is ApiResult.Ok -> {
                    // The new token is stored before the state changes, because
                    // confirmObjekatForApproval reads it from Prefs.
                    prefs.token = r.data.token
                    r.data.fiscal?.let(prefs::saveFiscal)
                    // The next screen offers the objects returned by registration, and the serial
                    // is carried over.
                    state = UiState.PickObjekatApproval(s.serial, r.data.objekti)
                }
                is ApiResult.Err -> state = s.copy(submitting = false, error = r.message.ifBlank { r.code })
                is ApiResult.Network -> state = s.copy(submitting = false, error = r.message)
            }
        }
    }

    /**
     * Works only on the object-approval screen and only with a saved token. The object is
     * remembered whatever the server answers.
     */
    fun confirmObjekatForApproval(o: Objekat) {
        val s = state as? UiState.PickObjekatApproval ?: return
        val tok = prefs.token ?: return
        state = s.copy(submitting = true, error = null)
        viewModelScope.launch {
            when (val r = api.announce(tok, o.id)) {
                is ApiResult.Ok -> {
                    rememberObjekat(o)
                    // announce returning true means the device may work at once; false leaves it
                    // waiting for approval, where pollApproval takes over.
                    if (r.data) loadHome(tok) else state = UiState.PendingApproval(s.serial)
                }
                is ApiResult.Err -> state = UiState.Failed(r.message.ifBlank { r.code }, s.serial)
                is ApiResult.Network -> state = UiState.Failed(r.message, s.serial)
            }
        }
    }

    /** Provjerava odobrenje dok je uređaj na čekanju; po odobrenju učitava bootstrap. */
    suspend fun pollApproval() {
        // The loop stops as soon as state is no longer PendingApproval, including when loadHome
        // sets another state.
        while (state is UiState.PendingApproval) {
            // If the token disappears, polling ends without changing state.
            val tok = prefs.token ?: return
            val r = api.deviceStatus(tok)
            // Errors, network failures and a false status all just wait for the next round.
            if (r is ApiResult.Ok && r.data) { loadHome(tok); return }
            // A suspending delay of APPROVAL_POLL_MS (3000 ms), so cancelling the caller's
            // coroutine also stops the polling.
            delay(APPROVAL_POLL_MS)
        }
    }

    /** Bootstrap sa servera (i u keš); bez mreže iz keša. */
    suspend fun loadHome(token: String) {
        // On success the raw bootstrap text is also cached, so a later start without network can
        // reuse it.
        val text = when (val r = api.bootstrapRaw(token)) {
            is ApiResult.Ok -> r.data.also(prefs::saveBootstrap)
            is ApiResult.Err -> {
                // The HTTP status decides the screen. 401 drops the token and returns to
                // registration. 403 means approval is still pending. Any other error fails with
                // the message, or the code when the message is blank.
                state = when (r.httpStatus) {
                    401 -> { prefs.token = null; UiState.NeedRegister(serial) }
                    403 -> UiState.PendingApproval(serial)
                    else -> UiState.Failed(r.message.ifBlank { r.code }, serial)
                }
                // Leaves without parsing, so the previous bootstrap data is not applied.
                return
            }
            is ApiResult.Network -> prefs.loadBootstrap() ?: run {
                state = UiState.Failed(r.message, serial); return
            }
        }
        // Both fresh and cached text go through the same parsing.
        val b = api.parseBootstrap(text)
        // The license end date from the company data is saved and mirrored into the observable
        // field.
        b.firma?.let { prefs.licencaDo = it.licencaDo; licencaDo = it.licencaDo }
        // Settings saved on the server are applied only once per installation. The flag stops a
        // later bootstrap from overwriting local changes, and reloadSettings refreshes the
        // observable copies.
        if (!prefs.settingsRestored && b.settingsJson.isNotBlank()) {
            prefs.applySettingsJson(b.settingsJson)
            prefs.settingsRestored = true
            reloadSettings()
        }
        // Offline codes are stored as a JSON array of {datum, kod} objects.
        prefs.saveOfflineKodovi(JSONArray(b.offlineKodovi.map {
            JSONObject().put("datum", it.datum).put("kod", it.kod)
        }).toString())
        // Ready is set only after the settings and offline codes are stored.
        state = UiState.Ready(b)
    }

    /**
     * The value is read back from Prefs so the observable copy matches what was stored.
     */
    fun licencaVidjena() { prefs.licencaVidjenDan = danas(); licencaVidjenDan = prefs.licencaVidjenDan }

    /** Ponovo učitava bootstrap (npr. provjera licence ili "Sinhronizuj podatke"). */
    fun reload() { prefs.token?.let { viewModelScope.launch { loadHome(it) } } }

    /**
     * Re-reads every Prefs-backed observable field after applySettingsJson. The language is
     * applied only when one is stored.
     */
    private fun reloadSettings() {
        themeMode = ThemeMode.entries.getOrElse(prefs.themeMode) { ThemeMode.LIGHT }
        uiScale = prefs.uiScale
        printerType = prefs.printerType; printerName = prefs.printerName
        printerAddress = prefs.printerAddress; printerWidthMm = prefs.printerWidthMm
        if (prefs.appLang.isNotBlank()) { Loc.set(prefs.appLang); langChosen = true }
    }

    /**
     * Also stores the object's gotovinski flag next to its id.
     */
    private fun rememberObjekat(o: Objekat) {
        objekatId = o.id; prefs.objekatId = o.id; prefs.objekatGotovinski = o.gotovinski
    }

    /**
     * The choice is stored locally first. The binding is then sent to the server with no operator,
     * and the result is ignored.
     */
    fun selectObjekat(o: Objekat) {
        rememberObjekat(o)
        prefs.token?.let { tok -> viewModelScope.launch { api.saveBinding(tok, o.id, null) } }
    }

    /**
     * An operator with a PIN waits in pendingOperator until verifyOperatorPin succeeds; without a
     * PIN the operator is set at once.
     */
    fun pickOperator(op: Operator) {
        if (!op.pin.isNullOrBlank()) { pendingOperator = op; return }
        setOperator(op)
    }

    /**
     * The binding sent to the server pairs the current objekatId with this operator; the response
     * is ignored.
     */
    private fun setOperator(op: Operator) {
        operatorId = op.id; prefs.operatorId = op.id
        prefs.token?.let { tok -> viewModelScope.launch { api.saveBinding(tok, objekatId, op.id) } }
    }

    /** false kad PIN ne odgovara; tačan PIN postavlja operatera. */
    fun verifyOperatorPin(pin: String): Boolean {
        // With no operator waiting there is nothing to check, so the call returns false.
        val op = pendingOperator ?: return false
        // The trimmed input must equal the stored PIN exactly. On a mismatch pendingOperator stays
        // set, so the user can try again.
        if (op.pin != pin.trim()) return false
        pendingOperator = null
        setOperator(op)
        return true
    }

    fun cancelOperatorPin() { pendingOperator = null }

    /**
     * The operator is cleared along with the object, so both must be chosen again.
     */
    fun changeObjekat() {
        objekatId = 0; prefs.objekatId = 0
        operatorId = 0; prefs.operatorId = 0
    }

    // ===== Kasa: dan i plaćanje =====

    fun openPayment() {
        // danBlokira() gives a reason or null. A reason is shown as a message and the payment
        // dialog stays closed.
        danBlokira()?.let { infoMessage = it; return }
        showPayment = true
    }

    /**
     * Each call without extra gets its own empty JSONObject.
     */
    fun issue(pm: PaymentMethod, extra: JSONObject = JSONObject()) { viewModelScope.launch { issueReceipt(pm, extra) } }

    /**
     * dayBusy stays true until openDay returns, whatever its outcome.
     */
    fun startDay(iznos: Double) {
        dayBusy = true
        viewModelScope.launch { openDay(iznos); dayBusy = false }
    }

    fun endDay() {
        dayBusy = true
        viewModelScope.launch { closeDay(); dayBusy = false }
    }

    /**
     * The entered code is passed to unlockOffline in a coroutine; the caller gets no result.
     */
    fun enterOfflineCode(kod: String) { viewModelScope.launch { unlockOffline(kod) } }

    /**
     * The dialog opens at once and loadCreditRefs fills creditRefList afterwards.
     */
    fun openCreditRef() {
        showCreditRef = true
        viewModelScope.launch { loadCreditRefs() }
    }

    fun sendEfEmail(email: String, lang: me.fenrolin.kasa.data.AppLang) { viewModelScope.launch { emailEfInvoice(email, lang) } }

    /**
     * Needs a token; the PDF is fetched for the last issued invoice (efInvoiceUid) in the chosen
     * language.
     */
    fun openEfPdf(lang: me.fenrolin.kasa.data.AppLang) {
        val tok = prefs.token ?: return
        viewModelScope.launch { showPdf(api.invoicePdf(tok, efInvoiceUid, lang)) }
    }

    /** "dd.MM.yyyy" → "yyyy-MM-dd"; null kad datum nije ispravan. */
    private fun isoDatum(d: String): String? = runCatching {
        // Non-lenient parsing rejects day or month values that do not exist, instead of rolling
        // them into the next month.
        val f = SimpleDateFormat("dd.MM.yyyy", Locale.US).apply { isLenient = false }
        // The pattern requires two-digit day and month and a four-digit year. When require fails
        // it throws inside runCatching, so the result is null.
        require(Regex("\\d{2}\\.\\d{2}\\.\\d{4}").matches(d.trim()))
        // The parsed date is re-formatted as "yyyy-MM-dd", the form used by danas() and the
        // reports.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(f.parse(d.trim())!!)
    }.getOrNull()

    /** Izvještaj (presjek/dnevni/periodični): štampa, pregled ili email. Datumi su "dd.MM.yyyy". */
    fun report(type: String, od: String, doDatum: String, preview: Boolean, email: Boolean = false) {
        // Without a token the call returns silently.
        val tok = prefs.token ?: return
        // "presjek" always covers today and ignores the from field; every other type parses it.
        val odIso = if (type == "presjek") danas() else isoDatum(od)
        // Only "periodicni" reads the to field; other types use a single-day range.
        val doIso = if (type == "periodicni") isoDatum(doDatum) else odIso
        if (odIso == null || doIso == null) { infoMessage = t("Datum mora biti u formatu DD.MM.GGGG."); return }
        // The operator name and code come from the Ready bootstrap, and become empty strings when
        // no operator matches.
        val boot = (state as? UiState.Ready)?.data
        val op = boot?.operators?.find { it.id == operatorId }
        // Local time at the moment of the request, passed to the report helpers.
        val now = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date())
        // The flag is set before the coroutine starts.
        reportBusy = true
        viewModelScope.launch {
            // The email flag takes priority; otherwise the preview flag chooses between preview
            // and printing.
            if (email) runEmailReport(type, tok, objekatId, odIso, doIso, op?.name ?: "", op?.kod ?: "", now)
            else runReportCoroutine(type, tok, objekatId, odIso, doIso, preview, op?.name ?: "", op?.kod ?: "", now, boot)
        }
    }

    /**
     * Fire-and-forget wrapper around syncPending().
     */
    fun syncReceipts() { viewModelScope.launch { syncPending() } }

    /** Kupci iz lokalne kopije i bootstrapa, bez duplikata; sačuvana lokalna izmjena ima prednost. */
    fun kupci(): List<Kupac> =
        (prefs.loadLocalKupci() + (state as? UiState.Ready)?.data?.kupci.orEmpty()).distinctBy { it.id }

    // ===== Poruke i prozor =====

    internal fun showInfo(text: String, vrsta: InfoVrsta = InfoVrsta.INFO) { infoMessage = text; infoVrsta = vrsta }

    /**
     * Goes through the infoMessage setter, so the kind also returns to INFO.
     */
    fun dismissInfo() { infoMessage = null }

    /**
     * Besides the show flags, this clears the edited line and item, the offline-code request and
     * the PDF pages.
     */
    fun dismissAllDialogs() {
        showOptions = false; showSettings = false; showPayment = false; showOpenDay = false
        showAvans = false; showCreditRef = false; showEditPicker = false; showEfInvoice = false
        showEmail = false; showEmailSettings = false; showEnu = false; showFreeService = false
        showKupacAdmin = false; showKupci = false; editLineIndex = null; showLogoutAuth = false
        showArtikal = null; editArtikalItem = null; showOperatorPicker = false; showPending = false
        showPreview = false; showReports = false; showNapomenaEditor = false; offlineKodZa = null; pdfPages = null
    }

    fun cancelOpenDay() { showOpenDay = false }
    fun closeAvans() { showAvans = false }
    fun closeCreditRef() { showCreditRef = false }
    fun closeEditPicker() { showEditPicker = false }
    fun closeEfInvoice() { showEfInvoice = false }
    fun closeEmail() { showEmail = false }
    fun closeEmailSettings() { showEmailSettings = false }
    fun closeEnu() { showEnu = false }
    fun closeFreeService() { showFreeService = false }
    fun closeKupacAdmin() { showKupacAdmin = false }
    fun closeKupci() { showKupci = false }
    fun closeLineEditor() { editLineIndex = null }
    fun closeLogoutAuth() { showLogoutAuth = false }
    /**
     * Clears both the form type and the edited item, so the next form opens empty.
     */
    fun closeNewArtikal() { showArtikal = null; editArtikalItem = null }
    fun closeOperatorPicker() { showOperatorPicker = false }
    fun closePending() { showPending = false }
    fun closePreview() { showPreview = false }
    fun closeReports() { showReports = false }
    fun dismissOptions() { showOptions = false }
    fun dismissPayment() { showPayment = false }
    fun dismissSettings() { showSettings = false }
    fun dismissPrinter() { showPrinter = false }
    fun dismissUpdate() { showUpdate = false }
    fun closeWeb() { webPage = null }

    // ===== Podešavanja, operater, odjava =====

    fun changeTheme(mode: ThemeMode) { prefs.themeMode = mode.ordinal; themeMode = mode; saveSettings() }
    /**
     * Saved locally and then sent to the server with the rest of the device settings.
     */
    fun changeUiScale(v: Float) { prefs.uiScale = v; uiScale = v; saveSettings() }
    /** Ostala podešavanja uređaja (kategorije, unos, zaključavanje, jezik) idu kroz Prefs pa na server. */
    fun setting(apply: Prefs.() -> Unit) { prefs.apply(); settingsVerzija++; saveSettings() }
    /**
     * setting() increments this, so composables that read it refresh after a change made directly
     * on Prefs.
     */
    var settingsVerzija by mutableIntStateOf(0)

    /**
     * The picker closes first; an operator with a PIN then continues through pendingOperator.
     */
    fun chooseOperator(op: Operator) { showOperatorPicker = false; pickOperator(op) }

    var logoutBusy by mutableStateOf(false)

    /** Odjava uređaja lozinkom firme: briše podešavanja i vraća na registraciju. */
    fun logout(password: String) {
        // Without a token the call returns silently; the password is checked by the server.
        val tok = prefs.token ?: return
        logoutBusy = true
        viewModelScope.launch {
            when (val r = api.deviceLogout(tok, password, objekatId)) {
                is ApiResult.Ok -> {
                    // On success all Prefs are cleared, and the server address is written back so
                    // the next registration uses the same server.
                    prefs.clear()
                    prefs.baseUrl = api.baseUrl
                    // Observable mirrors are reset by hand, because they are not re-read from the
                    // cleared Prefs.
                    showLogoutAuth = false; objekatId = 0; operatorId = 0; licencaDo = ""
                    state = UiState.NeedRegister(serial)
                }
                is ApiResult.Err -> infoMessage = r.message.ifBlank { r.code }
                is ApiResult.Network -> infoMessage = t("Nema veze sa serverom.")
            }
            // The busy flag is cleared after success, error or network failure alike.
            logoutBusy = false
        }
    }
    fun closeNapomenaEditor() { showNapomenaEditor = false }

    /**
     * Storing the HTML and closing the editor happen together.
     */
    fun applyNapomenaHtml(html: String) {
        invNapomena = html
        showNapomenaEditor = false
    }

    // ===== Ažuriranje =====

    fun nativeVersion(): String = BuildConfig.VERSION_NAME

    /**
     * "-" when no web bundle is installed.
     */
    fun webVersionStr(): String = WebBundle.installedVersion(getApplication()) ?: "-"

    /**
     * Unlike the startup check, this one reports errors to the user.
     */
    fun checkUpdates() { viewModelScope.launch { provjeriVerziju(javi = true) } }

    private suspend fun provjeriVerziju(javi: Boolean) {
        when (val r = api.appVersion()) {
            is ApiResult.Ok -> {
                val u = r.data
                updateInfo = u
                val cur = nativeVersion()
                // Example: installed "0.1.41" with nativeMin "0.2" gives starija true, so the
                // update is required. With nativeMin blank, only force together with a newer
                // nativeLatest can require it.
                updateRequired = starija(cur, u.nativeMin) || (u.force && starija(cur, u.nativeLatest))
            }
            is ApiResult.Err -> if (javi) infoMessage = r.message.ifBlank { r.code }
            is ApiResult.Network -> if (javi) infoMessage = t("Nema mreže za provjeru ažuriranja.")
        }
    }

    /**
     * Does nothing without an APK URL. updateBusy is cleared after success or failure, and a
     * failure shows the exception message or its class name.
     */
    fun updateApk() {
        val url = updateInfo?.apkUrl ?: return
        updateBusy = true
        viewModelScope.launch {
            Updater.downloadAndInstallApk(getApplication(), url)
                .onFailure { infoMessage = "${t("Ažuriranje nije uspjelo")}: ${it.message ?: it.javaClass.simpleName}" }
            updateBusy = false
        }
    }

    /**
     * Needs both update info and a web URL; webVersion is passed along with the download.
     */
    fun updateWeb() {
        val u = updateInfo ?: return
        val url = u.webUrl ?: return
        updateBusy = true
        viewModelScope.launch {
            Updater.downloadWebBundle(getApplication(), url, u.webVersion)
                .onFailure { infoMessage = "${t("Ažuriranje web modula nije uspjelo")}: ${it.message ?: it.javaClass.simpleName}" }
            updateBusy = false
        }
    }

    /**
     * Opens the store page for this app's own package.
     */
    fun openMarket() {
        val ctx = getApplication<Application>()
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
        // context, not from an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If nothing handles the market URI, the exception message is shown instead of crashing.
        runCatching { ctx.startActivity(intent) }.onFailure { infoMessage = it.message }
    }

    // ===== Štampač =====

    fun setPrinter(type: String, name: String?, address: String?) {
        // Prefs and observable fields are updated together, then the settings are sent to the
        // server.
        prefs.printerType = type; prefs.printerName = name; prefs.printerAddress = address
        printerType = type; printerName = name; printerAddress = address
        saveSettings()
    }

    /**
     * The width is also used by testPrint to lay out the test receipt.
     */
    fun setPrinterWidth(mm: Int) {
        prefs.printerWidthMm = mm; printerWidthMm = mm
        saveSettings()
    }

    /**
     * Goes through printText, so with printer type "none" the test receipt appears as an on-screen
     * preview.
     */
    fun testPrint() { viewModelScope.launch { printText(Printer.testReceipt(printerWidthMm)) } }

    /** Podešavanja uređaja se šalju serveru (bez mreže ostaju lokalno). */
    fun saveSettings() {
        // Without a token nothing is sent; the send result is ignored, so the settings stay in
        // Prefs either way.
        val tok = prefs.token ?: return
        viewModelScope.launch { api.saveDeviceSettings(tok, prefs.settingsToJson()) }
    }

    // ===== Web modul =====

    fun contextJson(): String = JSONObject()
        .put("base_url", prefs.baseUrl)
        .put("token", prefs.token ?: "")
        .put("objekat_id", objekatId)
        .put("operator_id", operatorId)
        .put("lang", Loc.lang.code)
        .toString()

    /**
     * Each stored line is parsed again, so the result is a JSON array of objects rather than of
     * strings.
     */
    fun localReceiptsJson(): String = JSONArray(prefs.receiptLines().map { JSONObject(it) }).toString()

    // ===== Izvještaji i žurnal (pomoćnici runReportCoroutine) =====

    /** Zbir zapisa: broj i promet računa, porez po stopi, plaćanja, početni depozit i gotovina. */
    class Recap(
        val count: Int,
        val promet: Double,
        val stope: Map<Double, Pair<Double, Double>>,
        val byPayment: Map<String, Double>,
        val depositInit: Double,
        val banknote: Double,
    )

    /**
     * One pass over the JSON lines. Deposits add only INITIAL amounts. Invoices add to the count,
     * the turnover, the per-payment totals and the per-rate tax split.
     */
    fun recapOf(lines: List<String>): Recap {
        // The banknote total also goes into byPayment under "BANKNOTE"; it is kept separately for
        // cash figures.
        var count = 0; var promet = 0.0; var deposit = 0.0; var banknote = 0.0
        // LinkedHashMap keeps rates and payment codes in the order they first appear.
        val stope = LinkedHashMap<Double, Pair<Double, Double>>()
        val byPayment = LinkedHashMap<String, Double>()
        for (line in lines) {
            // Lines that are not valid JSON are skipped, as are kinds other than deposit and
            // invoice.
            val o = runCatching { JSONObject(line) }.getOrNull() ?: continue
            when (o.optString("kind")) {
                "deposit" -> if (o.optString("operation") == "INITIAL") deposit += o.optDouble("iznos", 0.0)
                "invoice" -> {
                    // Missing numeric fields count as 0.0.
                    val total = o.optDouble("total", 0.0)
                    count++; promet += total
                    val pay = o.optString("payment")
                    byPayment[pay] = (byPayment[pay] ?: 0.0) + total
                    if (pay == "BANKNOTE") banknote += total
                    val items = o.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val it = items.getJSONObject(i)
                        // Line totals include tax, so the base is gross / (1 + rate/100). Example:
                        // line_total 12.0 at rate 20 gives base 10.0 and tax 2.0, added to that
                        // rate's pair.
                        val stopa = it.optDouble("tax_rate", 0.0)
                        val bruto = it.optDouble("line_total", 0.0)
                        val osn = bruto / (1.0 + stopa / 100.0)
                        val (po, pp) = stope[stopa] ?: (0.0 to 0.0)
                        // The pair stores the base first and the tax second.
                        stope[stopa] = (po + osn) to (pp + bruto - osn)
                    }
                }
            }
        }
        // Sums are not rounded here.
        return Recap(count, promet, stope, byPayment, deposit, banknote)
    }

    /** Zapisi tekućeg fiskalnog dana (datum iz `vrijeme`). */
    fun zapisiZaFiskalniDan(lines: List<String>): List<String> {
        // danas() is "yyyy-MM-dd", the same form as the first ten characters of vrijeme.
        val dan = danas()
        // Lines that cannot be parsed are dropped instead of throwing.
        return lines.filter { runCatching { JSONObject(it).optString("vrijeme").take(10) == dan }.getOrDefault(false) }
    }

    /** Dnevni žurnal za presjek: današnji računi i depoziti ovog objekta. */
    fun dnevniZurnalZaPresjek(): List<String> = zapisiZaFiskalniDan(prefs.dayJournalLines()).filter {
        // Only lines that zapisiZaFiskalniDan already parsed reach this point.
        val o = JSONObject(it)
        // Keeps only invoices and deposits of the currently chosen object.
        o.optString("kind") in setOf("invoice", "deposit") && o.optInt("objekat_id") == objekatId
    }

    /**
     * Counts journal lines and pending records for a diagnostic header.
     */
    fun zurnalDijagnostika(): String =
        "Žurnal: ${prefs.dayJournalLines().size} · ${t("nesinhronizovano")}: ${prefs.pendingReceiptsCount()}\n\n"

    /** Računi koji još čekaju ulaze u serverski presjek, svaki u red svog načina plaćanja. */
    fun mergePendingIntoReport(j: JSONObject, r: Recap) {
        // With no pending invoices, the server report is left untouched.
        if (r.count == 0) return
        // Pending invoices are added to the server's receipt count.
        j.put("broj_racuna", j.optInt("broj_racuna") + r.count)
        val metode = (state as? UiState.Ready)?.data?.paymentMethods.orEmpty()
        for ((pay, iznos) in r.byPayment) {
            // A payment code missing from the bootstrap methods is treated as cash.
            val gotovinski = (metode.find { it.code == pay }?.type ?: "cash") == "cash"
            val grupa = if (gotovinski) "gotovina" else "bezgotovina"
            // The key is the lowercase code, except that "OTHER" in the cash group becomes
            // "other_cash". Example: BANKNOTE adds to gotovina.banknote.
            val kljuc = pay.lowercase().let { if (gotovinski && it == "other") "other_cash" else it }
            // The group object is created and attached if the server report lacks it.
            val g = j.optJSONObject(grupa) ?: JSONObject().also { j.put(grupa, it) }
            g.put(kljuc, g.optDouble(kljuc, 0.0) + iznos)
        }
        val stope = j.optJSONArray("stope") ?: JSONArray().also { j.put("stope", it) }
        for ((rate, ob) in r.stope) {
            // Rates match by exact Double equality; an unmatched rate is appended as a new entry.
            val s = (0 until stope.length()).map { stope.getJSONObject(it) }.firstOrNull { it.optDouble("rate") == rate }
                ?: JSONObject().put("rate", rate).also { stope.put(it) }
            s.put("osnovica", s.optDouble("osnovica", 0.0) + ob.first)
            // Turnover is base plus tax, which is the gross total of the lines.
            s.put("promet", s.optDouble("promet", 0.0) + ob.first + ob.second)
        }
    }

    /** Račun je primljen (JIKR sa servera): izlazi iz čekajućih, a žurnal dobija JIKR i id. */
    internal fun fiskalizovan(rec: JSONObject, odgovor: JSONObject) {
        // The local uid ties the pending record to its journal line.
        val uid = rec.optString("local_uid")
        // Dropped from pending first; the journal line with the same uid is then replaced.
        prefs.removeReceipt(uid)
        // rec is changed in place by put: the JIKR and server id are added before it is written to
        // the journal.
        prefs.replaceDayJournal(uid, rec.put("jikr", odgovor.optString("jikr")).put("id", odgovor.optInt("id")).toString())
    }

    /** Šalje sve čekajuće zapise (račune i depozite) redom. */
    suspend fun syncPendingNow() {
        // Without a token nothing is sent and pendingCount is not refreshed.
        val tok = prefs.token ?: return
        // Works on the list read at the start; records added during the sync wait for the next
        // run.
        for (line in prefs.receiptLines()) {
            val o = runCatching { JSONObject(line) }.getOrNull() ?: continue
            val uid = o.optString("local_uid")
            // A deposit leaves the pending list only when the server returns true. Otherwise it
            // stays, and the loop goes on.
            if (o.optString("kind") == "deposit") {
                if ((api.syncDeposit(tok, line) as? ApiResult.Ok)?.data == true) prefs.removeReceipt(uid)
            } else {
                // Any non-Ok answer for an invoice ends the loop, leaving it and every later
                // record pending.
                val r = api.syncInvoice(tok, line) as? ApiResult.Ok ?: break
                fiskalizovan(o, r.data)
            }
        }
        // The offline log is sent after the records and cleared only when the server accepts it.
        val log = prefs.offlineLogLines()
        if (log.isNotEmpty() && api.sendOfflineLog(tok, JSONArray(log.map { JSONObject(it) }).toString()) is ApiResult.Ok) {
            prefs.clearOfflineLog()
        }
        // Refreshed from Prefs, so the count reflects exactly what is still stored.
        pendingCount = prefs.pendingReceiptsCount()
    }

    // ===== Korpa =====

    /** Raste pri svakom dodavanju; korpa tada kratko zabljesne. */
    var addTick by mutableIntStateOf(0); private set

    /**
     * Rounded to two decimals. Example: line totals 0.1 and 0.2 add up to 0.30000000000000004,
     * which rounds to 0.3.
     */
    val cartTotal get() = Math.round(cart.sumOf { it.lineTotal } * 100.0) / 100.0

    /**
     * Returns 0.0 when the data is not ready or no tax rate has this id.
     */
    private fun taxRate(taxId: Int?) = (state as? UiState.Ready)?.data?.taxRates?.find { it.id == taxId }?.rate ?: 0.0

    /** Dodaje stavku u korpu; ista stavka ponovo povećava količinu. Akcijska cijena ima prednost. */
    fun addToCart(item: Item) {
        // Incremented on merges too, so every addition triggers the flash.
        addTick++
        val i = cart.indexOfFirst { it.item.uid == item.uid && it.opis.isBlank() }
        // Only lines with a blank description merge. A merge keeps the line's own price and
        // discount: 2 × 3.5 at 10% becomes 3 units, which lineTotal gives as 9.45.
        if (i >= 0) {
            val l = cart[i]
            cart[i] = l.copy(qty = l.qty + 1, lineTotal = lineTotal(l.qty + 1, l.effectivePrice, l.discountPct))
            return
        }
        // The action price wins over the regular one. A decimal comma is accepted, and unparsable
        // text gives 0.0.
        val price = (item.priceAction ?: item.price).replace(',', '.').toDoubleOrNull() ?: 0.0
        // A new line starts with quantity 1, no discount and no description, using the item's tax
        // rate and tax id.
        cart.add(CartLine(item, 1, lineTotal(1, price, 0.0), 0.0, taxRate(item.taxId), "", price, item.taxId))
    }

    /** Tačna šifra ili barkod (skener + Enter) odmah dodaje stavku; false kad je nema. */
    fun addByCode(code: String): Boolean {
        // Scanner input is trimmed, and an empty code never matches.
        val c = code.trim()
        if (c.isEmpty()) return false
        // Only active items match, by exact code or barcode; the first match wins. Returns false
        // when the data is not Ready.
        val item = (state as? UiState.Ready)?.data?.items?.firstOrNull { it.active && (it.code == c || it.barcode == c) } ?: return false
        addToCart(item)
        return true
    }

    /**
     * An out-of-range index is ignored.
     */
    fun removeLine(index: Int) { if (index in cart.indices) cart.removeAt(index) }

    /**
     * The chosen customer is cleared along with the lines.
     */
    fun clearCart() { cart.clear(); selectedKupac = null }

    /** Izmjena stavke korpe; vraća poruku greške ili null. */
    fun updateLine(index: Int, qty: Int?, price: Double?, discountPct: Double, rate: TaxRate?): String? {
        // Quantity is checked before price, so with both invalid only the quantity message is
        // returned.
        if (qty == null || qty <= 0) return t("Količina mora biti veća od 0.")
        if (price == null || price <= 0) return t("Cijena mora biti veća od 0.")
        // An index outside the cart returns null without changing anything.
        val l = cart.getOrNull(index) ?: return null
        // The total is recomputed with lineTotal. A null rate keeps the line's current tax rate
        // and tax id.
        cart[index] = l.copy(qty = qty, effectivePrice = price, discountPct = discountPct,
            lineTotal = lineTotal(qty, price, discountPct), taxRate = rate?.rate ?: l.taxRate, effTaxId = rate?.id ?: l.effTaxId)
        // The editor closes only after a successful change.
        editLineIndex = null
        return null
    }

    /** Slobodan unos usluge u račun; vraća poruku greške ili null. */
    fun addFreeService(naziv: String, opis: String, qty: Int?, cijena: String, discountPct: Double, rate: TaxRate?): String? {
        // Checks run in order: name, non-blank price, parsable positive price, then quantity. Only
        // the first failure is returned.
        if (naziv.isBlank()) return t("Unesite naziv usluge.")
        if (cijena.isBlank()) return t("Unesite cijenu usluge.")
        // A decimal comma is accepted; zero or negative prices are rejected.
        val price = cijena.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: return t("Unesite ispravnu cijenu.")
        if (qty == null || qty <= 0) return t("Količina mora biti veća od 0.")
        // The uid is "free-" plus a random UUID, so addToCart never merges into this line. The
        // price is stored with two decimals and a dot.
        val item = Item("free-" + java.util.UUID.randomUUID(), 0, "service", null, null, naziv.trim(), "kom",
            String.format(Locale.US, "%.2f", price), null, rate?.id, null, null, null, null, "service", true, opis.trim())
        // The description goes both into the item and into the line's opis, so the line stays
        // separate from catalogue lines.
        cart.add(CartLine(item, qty, lineTotal(qty, price, discountPct), discountPct, rate?.rate ?: 0.0, opis.trim(), price, rate?.id))
        // Counted as an addition, so the cart flashes as it does in addToCart.
        addTick++
        showFreeService = false
        return null
    }

    // ===== Prošli računi i avans =====

    var avansBalance by mutableStateOf<Double?>(null)

    /**
     * Without a token the previous value stays. A non-Ok answer sets null, and a missing balance
     * field reads as 0.0.
     */
    suspend fun loadAvansBalance(kupacId: Int) {
        val tok = prefs.token ?: return
        avansBalance = (api.avansBalance(tok, kupacId) as? ApiResult.Ok)?.data?.optDouble("balance", 0.0)
    }

    /** Štampa izdate fakture kao originala (npr. avansni račun odmah po uplati). */
    suspend fun printPastReceipt(id: Int) = printDuplicate(id, duplicate = false)

    /**
     * Štampa teksta na izabrani štampač (ishod ide u poruku, `ok` kad uspije); bez štampača pregled na
     * ekranu sa naslovom `broj`, QR kodom i id-jem računa (prikazan kad je `prikazi`).
     */
    internal suspend fun printText(text: String, ok: String = t("Štampano"), broj: String = t("Pregled"), qr: String? = null,
                                   id: Int = 0, prikazi: Boolean = true) {
        // With printer type "none", nothing is sent to a printer; the preview fields are filled
        // instead.
        if (prefs.printerType == "none") {
            // Trailing whitespace is trimmed. A QR bitmap is built only when QR text is given;
            // otherwise the previous QR is cleared.
            previewReceiptText = text.trimEnd(); previewReceiptQr = qr?.let { Printer.qrBitmap(it) }; previewId = id
            // The preview dialog opens only when prikazi is true.
            previewBroj = broj; previewLoading = false; showPreview = prikazi
            return
        }
        // Otherwise the print outcome becomes the info message: the ok text, the preview text, or
        // the error message.
        infoMessage = when (val p = Printer.print(getApplication(), prefs, text)) {
            is PrintResult.Ok -> ok
            is PrintResult.Preview -> "${t("Štampač nije izabran")} - ${t("Pregled")}:\n\n${p.text}"
            is PrintResult.Error -> "${t("Štampa nije uspjela")}: ${p.message}"
        }
    }

    // ===== Izdati računi =====

    var showInvoices by mutableStateOf(false)
    var invoices by mutableStateOf<List<me.fenrolin.kasa.data.PastInvoice>>(emptyList())
    var invQuery by mutableStateOf("")
    var invFisk by mutableStateOf<Int?>(null)
    var invGotovinski by mutableStateOf<Int?>(null)
    var invLoading by mutableStateOf(false)
    var invHasMore by mutableStateOf(false)
    var stornoKandidat by mutableStateOf<me.fenrolin.kasa.data.PastInvoice?>(null)
    var emailZa by mutableStateOf<me.fenrolin.kasa.data.PastInvoice?>(null)
    var sumarniKupac by mutableStateOf<Int?>(null)
    var sumarniOrder by mutableStateOf<me.fenrolin.kasa.data.PastInvoice?>(null)
    var sumarniList by mutableStateOf<List<me.fenrolin.kasa.data.SumarniInfo>>(emptyList())

    /**
     * Opening the list always reloads from the first page.
     */
    fun openInvoices() { showInvoices = true; invoicesReload() }
    /**
     * reset=true starts the list over; invoicesMore passes false to load further results.
     */
    fun invoicesReload() { viewModelScope.launch { loadInvoices(reset = true) } }
    fun invoicesMore() { viewModelScope.launch { loadInvoices(reset = false) } }
    /** Pokreće suspend akciju (ekstenzije AppViewModel*.kt) iz UI-ja. */
    fun launchAction(block: suspend AppViewModel.() -> Unit) { viewModelScope.launch { block() } }

    // ===== Administracija =====

    /** Raste kad se lokalna kopija kupaca promijeni. */
    var kupciVerzija by mutableIntStateOf(0)
    var enuPolja by mutableStateOf<Map<String, String>>(emptyMap())
    var enuIkof by mutableStateOf<String?>(null)
    var enuBusy by mutableStateOf(false)

    /**
     * The previous enuIkof is cleared before the dialog opens, then defaults load in the
     * background.
     */
    fun openEnu() { enuIkof = null; showEnu = true; launchAction { loadEnuDefaults() } }

    companion object {
        /** Razmak između provjera odobrenja uređaja. */
        const val APPROVAL_POLL_MS = 3000L

        /**
         * Rounds to cents after the discount. Example: 2 × 10.0 at 12.5% gives 20 × 0.875 = 17.5.
         */
        fun lineTotal(qty: Int, price: Double, discountPct: Double): Double =
            Math.round(qty * price * (1 - discountPct / 100.0) * 100.0) / 100.0

        /** Današnji datum u zoni fiskalnih računa (kao `vrijeme` zapisa). */
        fun danas(): String = sadaLokalno().take(10)

        /** Današnji datum kao "dd.MM.yyyy" (polja datuma u dijalozima). */
        fun danasDmy(): String = danas().split("-").reversed().joinToString(".")

        /**
         * Trims the address, then matches it against Android's EMAIL_ADDRESS pattern.
         */
        fun ispravanEmail(email: String) = android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

        /** true kad je verzija `a` manja od `b` (poređenje po brojevima, "0.1.41" < "0.2"). */
        fun starija(a: String, b: String): Boolean {
            // A blank target is never newer, so a missing minimum or latest version never requires
            // an update.
            if (b.isBlank()) return false
            // Parts that are not numbers count as 0.
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            // The shorter version is padded with zeros, so "1.2" and "1.2.0" compare as equal.
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                // The first differing part decides. "0.1.41" against "0.2" differs at the second
                // part (1 − 2 < 0), so the result is true.
                if (d != 0) return d < 0
            }
            // All parts equal means the version is not older.
            return false
        }
    }
}
