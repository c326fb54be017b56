/*
 * Renders receipt text into a white RGB_565 bitmap at the printer's dot width. Each line becomes a
 * normal, double-height, small, centred small or QR row, chosen by the marker it starts and ends
 * with. renderChunks draws the bitmap and rasterChunks turns each pixel row into 1-bit bytes. Runs
 * of blank rows are sent as ESC J feeds, and inked rows go out in bands of up to BAND rows. Each
 * command is paired with a pause in milliseconds that grows with the rows it covers, plus fixed
 * leading and trailing pauses.
 */
package me.fenrolin.kasa.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Pretvara tekst obrasca u bitmapu i deli je na komande za termalni štampač.
 */
object EscPosImage {

    /**
     * Luminance threshold on a 0–255 scale: only pixels darker than this become printed dots.
     */
    private const val PRAG = 175
    private const val BAND = 24        // najveća visina jedne zone rastera u redovima
    private const val LEFT = 0
    /**
     * Inked bands wait this long per row and blank feeds half as long, e.g. 24 inked rows give 240
     * ms and 10 blank rows give 50 ms.
     */
    private const val MS_PO_REDU = 10  // pauza po redu u ms

    /**
     * One layout row, where visina is the vertical pixels it takes up; a row carries either qr, or
     * tekst together with paint.
     */
    private class Red(
        val visina: Int,
        val tekst: String? = null,
        val paint: Paint? = null,
        val dvostruko: Boolean = false,
        val qr: String? = null,
        val centriraj: Boolean = false
    )

    // Broj kolona po širini papira za krupni i sitni font.
    private fun colsA(widthMm: Int) = if (widthMm >= 80) 48 else 32
    private fun colsB(widthMm: Int) = if (widthMm >= 80) 64 else 42

    // Širina u tačkama: 80 mm → 576, uži papir → 384.
    private fun dots(widthMm: Int) = if (widthMm >= 80) 576 else 384

    /** Monospace font čiji je znak širok charW tačaka. */
    private fun mono(charW: Float): Paint {
        // Sets the text size so the advance of "0" equals charW, e.g. 80 mm paper at 48 columns
        // gives 576/48 = 12 dots per character; if the measured advance is 0 the size stays 24.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.typeface = Typeface.MONOSPACE
        p.color = Color.BLACK
        p.textSize = 24f
        val adv = p.measureText("0")
        if (adv > 0f) p.textSize = 24f * charW / adv
        return p
    }

    /**
     * Row height is the font's ascent-to-descent span, capped at twice the character width, so
     * 12-dot characters get at most 24 px.
     */
    private fun lineH(p: Paint, charW: Float): Int {
        val fm = p.fontMetrics
        val natural = ceil((fm.descent - fm.ascent).toDouble()).toInt()
        // Visina reda najviše dve širine znaka.
        return min(natural, Math.round(charW * 2))
    }

    /**
     * Razlama obrazac na redove prema oznakama na početku i kraju reda.
     */
    private fun razlomi(text: String, widthMm: Int): List<Red> {
        val pA = mono(dots(widthMm).toFloat() / colsA(widthMm))
        val pB = mono(dots(widthMm).toFloat() / colsB(widthMm))
        val hA = lineH(pA, dots(widthMm).toFloat() / colsA(widthMm))
        val hB = lineH(pB, dots(widthMm).toFloat() / colsB(widthMm))
        val out = ArrayList<Red>()
        for (line in text.split("\n")) {
            when {
                // Branches are tested in order and the first match wins; a QR row's height is the
                // scaled matrix size plus 32 px, and crtajQr starts drawing 16 px into it.
                line.startsWith("") && line.endsWith("]]") ->
                    out.add(Red(qrDim(line.removePrefix("").removeSuffix("]]"), widthMm) + 32,
                        qr = line.removePrefix("").removeSuffix("]]")))
                line.startsWith("") && line.endsWith("]]") ->
                    out.add(Red(hA * 2, tekst = line.removePrefix("").removeSuffix("]]"), paint = pA, dvostruko = true))
                line.startsWith("") && line.endsWith("]]") ->
                    out.add(Red(hB, tekst = line.removePrefix("").removeSuffix("]]"), paint = pB))
                line.startsWith("") && line.endsWith("]]") ->
                    out.add(Red(hB, tekst = line.removePrefix("").removeSuffix("]]").trim(), paint = pB, centriraj = true))
                else -> out.add(Red(hA, tekst = line, paint = pA))
            }
        }
        return out
    }

    /**
     * Crta obrazac u bitmapu širine štampača.
     */
    fun bitmap(text: String, widthMm: Int): Bitmap {
        val w = dots(widthMm)
        val redovi = razlomi(text, widthMm)
        // BAND blank pixel rows are added under the last row.
        val h = redovi.sumOf { it.visina } + BAND
        val bmp = Bitmap.createBitmap(w, max(h, BAND), Bitmap.Config.RGB_565)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        var y = 0
        for (r in redovi) {
            when {
                r.qr != null -> crtajQr(c, r.qr, y + 16, widthMm)
                // Rows with empty text draw nothing but still advance y, which leaves blank space.
                r.paint != null && r.tekst!!.isNotEmpty() -> {
                    val p = r.paint
                    // Subtracting the negative ascent puts the top of the glyph at the row's top
                    // edge.
                    val baseline = y - p.fontMetrics.ascent
                    val left = if (r.centriraj) ((w - p.measureText(r.tekst)) / 2f).coerceAtLeast(0f) else 0f
                    if (r.dvostruko) {
                        c.save()
                        c.scale(1f, 2f)                    // razvuci visinu x2
                        // Under scale(1, 2) every y is doubled, so (y − ascent)/2 − ascent/2 maps
                        // to y − 2·ascent, the baseline of a glyph twice as tall whose top sits at
                        // y.
                        c.drawText(r.tekst, left, (baseline / 2f) + (-p.fontMetrics.ascent / 2f), p)
                        c.restore()
                    } else c.drawText(r.tekst, left, baseline, p)
                }
            }
            y += r.visina
        }
        return bmp
    }

    private fun qrDim(data: String, widthMm: Int): Int {
        val m = qrMatrix(data) ?: return 0
        // This uses the same target and floor of 2 as crtajQr, so the reserved height matches the
        // drawn size, e.g. a 25-module matrix at 80 mm gives 234/25 = 9 px per module, so 225 px.
        val target = if (widthMm >= 80) 234 else 270
        return m.width * (target / m.width).coerceAtLeast(2)
    }

    /**
     * Encoding failure yields null, so qrDim reserves 0 px and crtajQr draws nothing.
     */
    private fun qrMatrix(data: String): ByteMatrix? = try {
        Encoder.encode(data, ErrorCorrectionLevel.M, null).matrix
    } catch (_: Throwable) { null }

    private fun crtajQr(c: Canvas, data: String, top: Int, widthMm: Int) {
        val m = qrMatrix(data) ?: return
        val px = m.width
        val scale = ((if (widthMm >= 80) 234 else 270) / px).coerceAtLeast(2)
        // Centres the code and clamps to 0 when it is wider than the paper.
        val left = ((dots(widthMm) - px * scale) / 2).coerceAtLeast(0)
        val p = Paint().apply { color = Color.BLACK }
        for (y in 0 until px) for (x in 0 until px) {
            if (m[x, y].toInt() == 1)
                c.drawRect((left + x * scale).toFloat(), (top + y * scale).toFloat(),
                    (left + (x + 1) * scale).toFloat(), (top + (y + 1) * scale).toFloat(), p)
        }
    }

    /**
     * Obrazac kao niz komandi za štampač, svaka sa pauzom u ms:
     * uvodna komanda, raster redom i završni deo.
     */
    fun renderChunks(text: String, widthMm: Int): List<Pair<ByteArray, Long>> {
        val bmp = bitmap(text, widthMm)
        val out = ArrayList<Pair<ByteArray, Long>>()
        // Leading command with a 120 ms pause; the trailing part waits 1500 ms.
        out.add(byteArrayOf() to 120L)
        out.addAll(rasterChunks(bmp))
        out.add(ByteArrayOutputStream().apply {
            write(byteArrayOf())
        }.toByteArray() to 1500L)
        // The bitmap is freed here, after all raster bytes have been copied out.
        bmp.recycle()
        return out
    }

    /**
     * Deli bitmapu na komande: prazni redovi idu kao ESC J, ostali u zonama
     * od najviše 24 reda.
     */
    private fun rasterChunks(bmp: Bitmap): List<Pair<ByteArray, Long>> {
        val w = bmp.width
        val h = bmp.height
        // One bit per pixel, with the most significant bit first; 576 dots give 72 bytes per row.
        val widthBytes = (w + 7) / 8
        val img = ArrayList<ByteArray?>(h)   // null za potpuno prazan red
        val row = IntArray(w)
        for (y in 0 until h) {
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            val rBytes = ByteArray(widthBytes)
            var any = false
            for (x in 0 until w) {
                val c = row[x]
                // Integer luma weights that sum to 256, so shifting right by 8 gives 0–255.
                val lum = (77 * ((c shr 16) and 255) + 151 * ((c shr 8) and 255) + 28 * (c and 255)) shr 8
                if (lum < PRAG) {
                    rBytes[x shr 3] = (rBytes[x shr 3].toInt() or (0x80 shr (x and 7))).toByte()
                    any = true
                }
            }
            img.add(if (any) rBytes else null)
        }
        val out = ArrayList<Pair<ByteArray, Long>>()
        var y = 0
        while (y < h) {
            if (img[y] == null) {                          // prazni redovi kao ESC J n
                // A run stops at 255 rows because n is sent as a single byte.
                var s = y; while (s < h && img[s] == null && s - y < 255) s++
                val n = s - y
                out.add(byteArrayOf(0x1B, 0x4A, n.toByte()) to (n * MS_PO_REDU / 2).toLong())  // ≤255 redova po komandi
                y = s
                continue
            }
            val e0 = y + BAND                              // zona: najviše 24 reda, ne preko praznog
            // A band ends after BAND rows, at the image end, or at the next blank row, so it holds
            // only inked rows.
            var e = y; while (e < e0 && e < h && img[e] != null) e++
            val len = e - y
            val rb = ByteArrayOutputStream()
            rb.write(byteArrayOf())
            // Row bytes follow the header back to back, top row first.
            for (j in 0 until len) rb.write(img[y + j]!!)
            out.add(rb.toByteArray() to (len * MS_PO_REDU).toLong())
            y = e
        }
        return out
    }
}
