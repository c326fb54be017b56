/*
 * Renders the printer settings screen: it reads the current choice from AppViewModel (printerType,
 * printerAddress, printerWidthMm) and writes new choices through setPrinter and setPrinterWidth,
 * so every highlight is recomputed from the view model on the next recomposition. Bluetooth
 * devices are listed only once btGranted is true. The permission launcher updates btGranted and
 * bumps refreshKey, which rebuilds the remembered device lists. Each bonded device is offered
 * twice, as "bt" and "btimg", followed by USB, built-in and "none" choices. Small private
 * composables draw the section headers, selectable rows, width tiles and hints.
 */
package me.fenrolin.kasa.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.JpdPrinter
import me.fenrolin.kasa.data.Printers
import me.fenrolin.kasa.data.t

@Composable
fun PrinterScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // Starts true below Android S, where this screen never requests the permission; on S and later
    // it reflects the current grant of Printers.btPermission(). Being remembered, it is not
    // re-checked on recomposition, so a grant made outside the launcher shows only after the
    // launcher reports or the composition is recreated.
    var btGranted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Printers.btPermission()) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Serves only as a remember key: incrementing it discards the cached bonded and USB lists so
    // both are queried again.
    var refreshKey by remember { mutableIntStateOf(0) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        btGranted = granted
        // Bumped even when the answer is a denial, so the USB list is rescanned too; a denial sets
        // btGranted false, which empties bonded.
        refreshKey++
    }
    // Printers.bondedBluetooth is called here only when btGranted is true; otherwise the list is
    // empty, which the when block below reads as "show the grant button".
    val bonded = remember(btGranted, refreshKey) {
        if (btGranted) Printers.bondedBluetooth(context) else emptyList()
    }
    // Keyed only on refreshKey, so a USB device attached after the screen opened appears only once
    // the permission dialog has returned a result.
    val usb = remember(refreshKey) { Printers.usbDevices(context) }

    // A null address matches any stored address, which lets the address-less built-in and "none"
    // rows be selected by type alone. Example: printerType "bt" with address A highlights the bt
    // row for A but not the btimg row for A.
    fun selected(type: String, address: String?): Boolean =
        vm.printerType == type && (address == null || vm.printerAddress == address)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Leaving the screen is delegated to the view model's dismissPrinter.
                    IconButton(onClick = { vm.dismissPrinter() }) {
                        Icon(
                            painter = painterResource(me.fenrolin.kasa.R.drawable.ic_back),
                            contentDescription = "Nazad",
                            tint = Color.White,
                        )
                    }
                    Text(
                        t("Štampač"),
                        style = MaterialTheme.typography.titleLarge,
                        color = Color.White,
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Example: type "usb", a null printerName and width 80 give "USB · ? · 80mm" after
                // the prefix.
                Text(
                    "Trenutni default: ${currentLabel(vm)} · ${vm.printerWidthMm}mm",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(
                    onClick = { vm.testPrint() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Probni ispis") }

                Section("Širina papira", Icons.Filled.Print)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only 58 and 80 are offered, and a tile is highlighted only when
                    // printerWidthMm equals its value exactly, so any other stored width leaves
                    // both tiles unselected.
                    WidthOption(
                        title = "57 / 58 mm",
                        subtitle = "32 znaka",
                        selected = vm.printerWidthMm == 58,
                        modifier = Modifier.weight(1f),
                    ) { vm.setPrinterWidth(58) }
                    WidthOption(
                        title = "80 mm",
                        subtitle = "48 znakova",
                        selected = vm.printerWidthMm == 80,
                        modifier = Modifier.weight(1f),
                    ) { vm.setPrinterWidth(80) }
                }

                Section("Bluetooth (ESC/POS)", Icons.Filled.Bluetooth)
                // The order of the branches matters: without the grant, bonded is forced empty, so
                // checking isEmpty first would show the no-devices hint instead of the grant
                // button.
                when {
                    !btGranted -> {
                        Button(onClick = { launcher.launch(Printers.btPermission()) }) {
                            Text("Dozvoli Bluetooth")
                        }
                    }
                    bonded.isEmpty() -> Hint("Nema uparenih uređaja. Upari štampač u sistemskim Bluetooth podešavanjima.")
                    else -> bonded.forEach { dev ->
                        PrinterRow(
                            name = dev.name,
                            address = dev.address,
                            selected = selected("bt", dev.address),
                        ) { vm.setPrinter("bt", dev.name, dev.address) }
                    }
                }

                // Lists the same bonded devices again under type "btimg". The address suffix is
                // for display only; setPrinter and selected still use the bare dev.address.
                if (btGranted && bonded.isNotEmpty()) {
                    Section("Bluetooth (grafička štampa - slika)", Icons.Filled.Bluetooth)
                    Hint(
                        "Za štampače koji izbace prazan papir, a odštampaju samo QR kod (Y50 i slični). " +
                        "Sporije je, ali štampa i naša slova (č, ć, ž, š, đ).",
                    )
                    bonded.forEach { dev ->
                        PrinterRow(
                            name = dev.name,
                            address = "${dev.address} · slika",
                            selected = selected("btimg", dev.address),
                        ) { vm.setPrinter("btimg", dev.name, dev.address) }
                    }
                }

                Section("USB (Epson TM / ESC/POS)", Icons.Filled.Usb)
                // Shows the hint when Printers.usbDevices returned no devices; otherwise one row
                // is drawn for each device.
                if (usb.isEmpty()) {
                    Hint("Nema priključenih USB uređaja.")
                } else {
                    usb.forEach { dev ->
                        PrinterRow(
                            name = dev.name,
                            address = dev.address,
                            selected = selected("usb", dev.address),
                        ) { vm.setPrinter("usb", dev.name, dev.address) }
                    }
                }

                // Sunmi and iMin share the "sunmi" type and the stored name "Ugrađeni", and only
                // the shown label differs. When both checks are true, the Sunmi label is used.
                if (Printers.isSunmi() || Printers.isImin()) {
                    Section("Ugrađeni štampač", Icons.Filled.Print)
                    val naziv = if (Printers.isSunmi()) "Sunmi ugrađeni" else "iMin ugrađeni"
                    PrinterRow(
                        name = naziv,
                        address = null,
                        selected = selected("sunmi", null),
                    ) { vm.setPrinter("sunmi", "Ugrađeni", null) }
                }

                // JPD ugrađeni štampač, prikazuje se samo ako je dostupan na uređaju.
                if (remember { JpdPrinter.isAvailable(context) }) {
                    // The availability condition above is remembered with no keys, so
                    // JpdPrinter.isAvailable runs once per composition and is not re-checked on
                    // refresh.
                    Section("Ugrađeni štampač (JPD)", Icons.Filled.Print)
                    PrinterRow(
                        name = "JPD ugrađeni štampač",
                        address = "58mm · IPosPrinter servis",
                        selected = selected("jpd", null),
                    ) {
                        // Selecting JPD also forces the width to 58, matching the 58mm in its
                        // subtitle, so the 58 tile becomes highlighted even if 80 was chosen
                        // before.
                        vm.setPrinter("jpd", "Ugrađeni (JPD)", null)
                        vm.setPrinterWidth(58)
                    }
                }

                Section("Ostalo", Icons.Filled.Print)
                // Stores "none" with a null name and null address; currentLabel then falls through
                // to its fallback text.
                PrinterRow(
                    name = "Bez štampača (samo na ekranu)",
                    address = null,
                    selected = selected("none", null),
                ) { vm.setPrinter("none", null, null) }
            }
        }
    }
}

/**
 * A null printerName shows as "?". Any type not listed, including "none", falls to the else text.
 */
private fun currentLabel(vm: AppViewModel): String = when (vm.printerType) {
    "bt" -> "Bluetooth · ${vm.printerName ?: "?"}"
    "usb" -> "USB · ${vm.printerName ?: "?"}"
    "btimg" -> "Bluetooth slika · ${vm.printerName ?: "?"}"
    "jpd" -> "Ugrađeni (JPD)"
    "sunmi" -> "Ugrađeni"
    else -> "Nije izabran"
}

/**
 * A decorative header row: the icon has no content description, so screen readers announce only
 * the title.
 */
@Composable
private fun Section(title: String, icon: ImageVector) {
    Row(
        modifier = Modifier.padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(6.dp))
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    }
}

/**
 * A full-width selectable card. A null address omits the second text line. Selection changes the
 * background to secondaryContainer and also adds a check icon, so it is not shown by color alone.
 */
@Composable
private fun PrinterRow(name: String, address: String?, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes up the remaining width, pushing the check icon to the end of the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                if (address != null) {
                    Text(
                        address,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Izabrano",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Uses the same card styling as PrinterRow but is sized by the caller's modifier (weight 1 in the
 * width row) and always shows a subtitle.
 */
@Composable
private fun WidthOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Izabrano",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * A secondary-colored small text used for empty states and explanatory notes between sections.
 */
@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
