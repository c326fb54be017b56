package me.fenrolin.kasa.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stranice PDF-a kao bitmape (PdfRenderer radi nad fajlom, pa se bajtovi prvo upisuju u cache). */
object PdfPreview {
    suspend fun render(context: Context, bytes: ByteArray): List<Bitmap> = withContext(Dispatchers.IO) {
        val f = File(context.cacheDir, "preview.pdf")
        f.writeBytes(bytes)
        ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { r ->
                List(r.pageCount) { i ->
                    r.openPage(i).use { p ->
                        val bmp = Bitmap.createBitmap(p.width * 2, p.height * 2, Bitmap.Config.ARGB_8888)
                        bmp.eraseColor(Color.WHITE)
                        p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bmp
                    }
                }
            }
        }
    }
}
