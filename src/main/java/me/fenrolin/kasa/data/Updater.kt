/*
 * Downloads a zip of web files, unpacks it into a scratch folder, adds a VERSION file and swaps it
 * in as filesDir/web, which WebBundle.url prefers over the APK assets and
 * WebBundle.installedVersion reads back. A second path saves an APK in the cache and opens the
 * system installer through a FileProvider URI. Both run on the IO dispatcher and return exceptions
 * as a failed Result instead of throwing.
 */
package me.fenrolin.kasa.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Auto-update:
 *  - Web bundle: preuzmi zip, raspakuj u filesDir/web/, PWA se zatim učitava iz lokalnih fajlova.
 *  - Native APK: preuzmi .apk, otvori PackageInstaller preko FileProvider.
 */
object Updater {

    /**
     * Preuzmi web bundle (.zip) i raspakuj u filesDir/web/.
     */
    suspend fun downloadWebBundle(ctx: Context, url: String, version: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val webDir = File(ctx.filesDir, "web")
            // Unpacking into web_tmp first leaves the current web folder untouched if the download
            // or an entry fails; leftovers from an earlier failed run are wiped first.
            val tmp = File(ctx.filesDir, "web_tmp")
            if (tmp.exists()) tmp.deleteRecursively()
            tmp.mkdirs()

            val httpConn = URL(url).openConnection() as HttpURLConnection
            httpConn.connectTimeout = 20000
            httpConn.readTimeout = 30000
            httpConn.inputStream.use { raw ->
                ZipInputStream(raw).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        // An entry such as "../x" resolves outside tmp; adding the separator to
                        // the prefix also rejects a sibling like web_tmp2 whose path merely starts
                        // with the same text.
                        val out = File(tmp, entry.name)
                        // Sprječi zip-slip
                        if (!out.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) {
                            throw SecurityException("Loša putanja u zip-u: ${entry.name}")
                        }
                        if (entry.isDirectory) out.mkdirs()
                        else {
                            out.parentFile?.mkdirs()
                            // copyTo stops at the end of the current entry, because ZipInputStream
                            // signals end-of-stream per entry.
                            FileOutputStream(out).use { fos -> zis.copyTo(fos) }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            }
            // Upiši VERSION iz argumenta
            File(tmp, "VERSION").writeText(version)

            // Zamijeni stari bundle novim
            if (webDir.exists()) webDir.deleteRecursively()
            // VERSION is written after unpacking, so any VERSION entry inside the zip is replaced
            // by the version argument.
            tmp.renameTo(webDir)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Preuzmi APK u cache i otvori instalaciju preko FileProvider-a. */
    suspend fun downloadAndInstallApk(ctx: Context, url: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val out = File(ctx.cacheDir, "update.apk")
            if (out.exists()) out.delete()
            val httpConn = URL(url).openConnection() as HttpURLConnection
            httpConn.connectTimeout = 20000
            httpConn.readTimeout = 60000
            httpConn.inputStream.use { raw ->
                FileOutputStream(out).use { fos -> raw.copyTo(fos) }
            }
            // The read grant lets the installer open this cached file, and FLAG_ACTIVITY_NEW_TASK
            // allows starting an activity from a non-Activity context.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", out)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
