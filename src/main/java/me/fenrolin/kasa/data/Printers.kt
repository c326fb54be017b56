package me.fenrolin.kasa.data

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build

/** Štampači koje uređaj vidi: upareni Bluetooth, priključeni USB i ugrađeni (Sunmi/iMin). */
object Printers {
    data class Device(val name: String, val address: String)

    /** Dozvola za listu uparenih uređaja (od Androida 12 BLUETOOTH_CONNECT). */
    fun btPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH

    @SuppressLint("MissingPermission")
    fun bondedBluetooth(ctx: Context): List<Device> = runCatching {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        adapter?.bondedDevices.orEmpty().map { Device(it.name ?: it.address, it.address) }
    }.getOrDefault(emptyList())

    fun usbDevices(ctx: Context): List<Device> = runCatching {
        val usb = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
        usb?.deviceList.orEmpty().values.map { Device(it.productName ?: it.deviceName, it.deviceName) }
    }.getOrDefault(emptyList())

    fun isSunmi(): Boolean = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)

    fun isImin(): Boolean = Build.MANUFACTURER.equals("iMin", ignoreCase = true)
}
