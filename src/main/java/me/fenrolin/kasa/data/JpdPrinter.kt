/*
 * Prints text on a built-in thermal printer through a bound Android service. The print method
 * binds to the service on the IO dispatcher, waiting at most five seconds. It proceeds only when
 * the printer status is 0. It then walks the text line by line: each marked line is sent as its
 * own formatted command, while plain lines are gathered in a buffer and sent together before the
 * next marked line or at the end. It finishes with printerPerformPrint and tries to unbind in
 * finally on every path.
 */
package me.fenrolin.kasa.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Ugrađeni termalni štampač preko servisa com.iposprinter.iposprinterservice.
// Oznake u tekstu: "[[QR:url]]" -> centrirani QR, "[[H:tekst]]" -> naslov lijevo,
// "[[B:tekst]]" -> veliki centrirani tekst, "[[S:tekst]]" -> centrirani tekst,
// obično -> lijevo poravnato. Obične linije se skupljaju i šalju zajedno.
object JpdPrinter {

    private const val PKG = "com.iposprinter.iposprinterservice"
    private const val ACTION = "com.iposprinter.iposprinterservice.IPosPrintService"

    /**
     * Returns false when getPackageInfo throws, for example when the service package is not
     * installed, otherwise true; it does not bind or check readiness.
     */
    fun isAvailable(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(PKG, 0); true }.getOrDefault(false)

    suspend fun print(context: Context, text: String): PrintResult = withContext(Dispatchers.IO) {
        // Declared outside the try so finally can unbind after a timeout or a failed call; it
        // stays null if binding never started.
        var conn: ServiceConnection? = null
        try {
            // If no callback resumes within 5000 ms, the result is null and print returns the
            // "service did not respond" error.
            val service = withTimeoutOrNull(5_000) {
                suspendCancellableCoroutine<IPosPrinterService?> { cont ->
                    val c = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                            // The isActive check avoids resuming a coroutine the timeout has
                            // already cancelled.
                            if (cont.isActive) cont.resume(IPosPrinterService.Stub.asInterface(binder))
                        }
                        override fun onServiceDisconnected(name: ComponentName) {}
                    }
                    conn = c
                    val intent = Intent(ACTION).setPackage(PKG)
                    // When bindService returns false, the coroutine resumes with null at once,
                    // giving the same error as a timeout.
                    if (!context.bindService(intent, c, Context.BIND_AUTO_CREATE) && cont.isActive) {
                        cont.resume(null)
                    }
                }
            } ?: return@withContext PrintResult.Error("Ugrađeni štampač: servis se nije javio.")

            // Callback se ne koristi; spremnost se provjerava preko printerStatus.
            val cb = object : IPosPrinterCallback.Stub() {
                override fun onReturnString(result: String?) {}
                override fun onRunResult(isSuccess: Boolean) {}
            }

            // Any exception while reading the status becomes -1, so it is reported as not ready;
            // only 0 lets printing continue.
            val status = runCatching { service.printerStatus }.getOrDefault(-1)
            if (status != 0) return@withContext PrintResult.Error(
                "Ugrađeni štampač nije spreman (status $status - provjeri papir)."
            )

            service.printerInit(cb)
            val buf = StringBuilder()
            // Sends the buffered plain lines as one size-24 text command and clears the buffer; an
            // empty buffer sends nothing, so consecutive marked lines add no empty text.
            fun flush() {
                if (buf.isNotEmpty()) {
                    service.printSpecifiedTypeText(buf.toString(), "ST", 24, cb)
                    buf.setLength(0)
                }
            }
            // Example: "a\nb\n[[S:x]]\nc" sends "a\nb\n" once, then "x\n" centred, then "c\n" at
            // the final flush; a marker must span the whole line, so "[[H:x]] y" prints as plain
            // text.
            for (line in text.split("\n")) {
                when {
                    line.startsWith("[[QR:") && line.endsWith("]]") -> {
                        flush()
                        val data = line.removePrefix("[[QR:").removeSuffix("]]")
                        service.setPrinterPrintAlignment(1, cb) // centriran QR
                        service.printQRCode(data, 10, 1, cb)
                        // Resets to left so later buffered text is not printed centred.
                        service.setPrinterPrintAlignment(0, cb) // natrag lijevo
                    }
                    line.startsWith("[[H:") && line.endsWith("]]") -> {
                        flush() // zasebni red (naslov)
                        service.PrintSpecFormatText(line.removePrefix("[[H:").removeSuffix("]]") + "\n", "ST", 16, 0, cb)
                    }
                    line.startsWith("[[B:") && line.endsWith("]]") -> {
                        flush()
                        // Only this branch trims its content before printing.
                        service.PrintSpecFormatText(line.removePrefix("[[B:").removeSuffix("]]").trim() + "\n", "ST", 48, 1, cb)
                    }
                    line.startsWith("[[S:") && line.endsWith("]]") -> {
                        flush()
                        service.PrintSpecFormatText(line.removePrefix("[[S:").removeSuffix("]]") + "\n", "ST", 16, 1, cb)
                    }
                    else -> buf.append(line).append('\n')
                }
            }
            // Sends plain lines left after the last marker; without it they would never reach the
            // printer.
            flush()
            // Pokretanje ispisa uz pomak papira na kraju.
            service.printerPerformPrint(120, cb)
            PrintResult.Ok
        } catch (e: Exception) {
            // Any exception from the service calls becomes an Error carrying its message, or a
            // fixed text when the message is null.
            PrintResult.Error("Ugrađeni štampač: ${e.message ?: "greška u štampi"}")
        } finally {
            // Veza sa servisom se uvijek oslobađa.
            runCatching { conn?.let { context.unbindService(it) } }
        }
    }
}
