/*
 * Builds the values for a fiscal receipt identifier. It formats timestamps in the Europe/Podgorica
 * zone with a colon in the offset, joins receipt fields into a pipe-separated input, and signs
 * that input with SHA256withRSA using a key from a PKCS12 certificate. It also builds a
 * verification URL. Callers get the time from nowIso or toIso, pass it to iicInput, sign the
 * result with computeIic, and reuse the same values in verifyUrl.
 */
package me.fenrolin.kasa.data

import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Izrada jedinstvenog identifikacionog broja računa (IIC). */
object Fiscal {
    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    private fun isoFmt() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Podgorica") }

    /**
     * Inserts a colon two characters from the end, so "2024-01-01T10:00:00+0100" becomes
     * "...+01:00". Strings shorter than five characters are returned unchanged.
     */
    private fun withColonOffset(s: String): String =
        if (s.length >= 5) s.substring(0, s.length - 2) + ":" + s.substring(s.length - 2) else s

    fun nowIso(): String = withColonOffset(isoFmt().format(Date()))

    /** "yyyy-MM-dd HH:mm:ss" (lokalno) → ISO sa dve-tačka offsetom. */
    fun toIso(local: String): String? = runCatching {
        val inf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Europe/Podgorica") }
        // A parse exception or a null parse result makes the whole call return null through
        // runCatching.
        withColonOffset(isoFmt().format(inf.parse(local)!!))
    }.getOrNull()

    fun iicInput(pib: String, vrijemeIso: String, pj: String, enu: String, kodSofta: String, broj: Int, godina: Int, iznos: String): String =
        "$pib|$vrijemeIso|$pj/$broj/$godina/$enu|$pj|$enu|$kodSofta|$iznos"

    data class Iic(val iic: String, val signature: String)

    fun computeIic(input: String, certB64: String, pass: String): Iic? = runCatching {
        val der = Base64.decode(certB64, Base64.DEFAULT)
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(ByteArrayInputStream(der), pass.toCharArray())
        /**
         * Uses the first alias that holds a key. A store with no key entry yields null.
         */
        val alias = Collections.list(ks.aliases()).firstOrNull { ks.isKeyEntry(it) } ?: return@runCatching null
        val key = ks.getKey(alias, pass.toCharArray()) as? PrivateKey ?: return@runCatching null
        val sig = Signature.getInstance("SHA256withRSA").run {
            initSign(key); update(input.toByteArray(Charsets.UTF_8)); sign()
        }
        /**
         * The signature is kept as uppercase hex, and the MD5 below is taken over the raw
         * signature bytes.
         */
        val signature = hex(sig).uppercase(Locale.ROOT)
        /**
         * hex gives lowercase digits, so iic is lowercase while signature is uppercase.
         */
        val iic = MessageDigest.getInstance("MD5").digest(sig).let(::hex)
        Iic(iic, signature)
    }.getOrNull()

    fun verifyUrl(zvanicno: Boolean, iic: String, pib: String, vrijeme: String, broj: Int, pj: String, enu: String, kodSofta: String, iznos: String): String {
        val base = if (zvanicno) "https://mapr.tax.gov.me" else "https://efitest.tax.gov.me"
        // Parameters are inserted as given, without URL encoding.
        return "$base/ic/#/verify?iic=$iic&tin=$pib&crtd=$vrijeme&ord=$broj&bu=$pj&cr=$enu&sw=$kodSofta&prc=$iznos"
    }

    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
