package me.fenrolin.kasa

import android.graphics.Bitmap

import me.fenrolin.kasa.data.PdfPreview

/** Renderuje stranice PDF-a u bitmape. */
internal suspend fun AppViewModel.loadPages(bytes: ByteArray): List<Bitmap> =
    PdfPreview.render(getApplication(), bytes)
