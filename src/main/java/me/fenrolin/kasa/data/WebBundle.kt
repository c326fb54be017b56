package me.fenrolin.kasa.data

import android.content.Context
import java.io.File

/**
 * Lokacija web bundle-a. Bundle je ili preuzet auto-updateom (filesDir/web/) ili
 * dolazi zapečen u APK (assets/web/).
 */
object WebBundle {

    private fun dir(ctx: Context): File = File(ctx.filesDir, "web")

    /** URL relativnog web fajla koji se koristi u WebView-u. Prioritet:
     *  1. filesDir/web/<page> (skinut auto-update)
     *  2. assets/web/<page> (zapečen u APK)
     */
    fun url(ctx: Context, page: String): String {
        val local = File(dir(ctx), page)
        // The check is made per page, so a file missing from the downloaded bundle falls back to
        // the APK copy.
        if (local.exists()) return "file://${local.absolutePath}"
        return "file:///android_asset/web/$page"
    }

    /** Verzija instaliranog bundla iz filesDir/web/VERSION (skinut auto-update).
     *  Inače null. */
    fun installedVersion(ctx: Context): String? {
        val ver = File(dir(ctx), "VERSION")
        // trim drops any trailing newline.
        return if (ver.exists()) ver.readText().trim() else null
    }
}
