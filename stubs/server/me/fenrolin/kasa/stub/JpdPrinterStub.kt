// Stand-in for the built-in JPD printer's service (a device): implements the service interface that
// JpdPrinter binds to and keeps what it was sent, so a run can read the printed lines. A Robolectric
// run registers it for the service's package and bind intent (register()).
package me.fenrolin.kasa.stub

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService
import org.robolectric.Shadows.shadowOf

class JpdPrinterStub : IPosPrinterService.Stub() {
    /** Sve što je poslato na štampu, redom. */
    val printed = StringBuilder()
    var performed = 0

    /**
     * Always reports status 0 and never calls any callback, unlike the real service, which reports
     * the printer's actual state.
     */
    override fun getPrinterStatus() = 0
    override fun printerInit(callback: IPosPrinterCallback?) {}
    override fun setPrinterPrintAlignment(alignment: Int, callback: IPosPrinterCallback?) {}
    override fun printSpecifiedTypeText(text: String, typeface: String?, fontsize: Int, callback: IPosPrinterCallback?) { printed.append(text) }
    override fun PrintSpecFormatText(text: String, typeface: String?, fontsize: Int, alignment: Int, callback: IPosPrinterCallback?) { printed.append(text) }
    override fun printQRCode(data: String, modulesize: Int, mErrorCorrectionLevel: Int, callback: IPosPrinterCallback?) { printed.append("[QR ").append(data).append("]\n") }
    override fun printerPerformPrint(feedlines: Int, callback: IPosPrinterCallback?) { performed++ }

    /** Prijavljuje servis u Robolectric-u: paket postoji, a bind na njegovu akciju daje ovaj binder. */
    fun register(app: Application): JpdPrinterStub = apply {
        val pkg = "com.iposprinter.iposprinterservice"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("$pkg.IPosPrintService").setPackage(pkg), ComponentName(pkg, "$pkg.IPosPrintService"), this)
    }
}
