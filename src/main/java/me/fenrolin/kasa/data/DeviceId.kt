package me.fenrolin.kasa.data

import android.content.Context
import java.util.UUID

/**
 * Identifikator uređaja u formatu "UID-{UUID}-FK".
 * Nastaje jednom i čuva se u SharedPreferences.
 */
object DeviceId {
    private const val PREFS = "evidencija_device"
    private const val KEY_SERIAL = "serial"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id is built once and reused on later calls; apply() writes asynchronously, so the
        // returned value is ready before it is stored.
        return prefs.getString(KEY_SERIAL, null) ?: build().also {
            prefs.edit().putString(KEY_SERIAL, it).apply()
        }
    }

    /** Generiše novi, nasumičan id i čuva ga umjesto starog. */
    fun regenerate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fresh = build()
        // Overwrites the stored serial, so every later get() returns this new value instead of the
        // old one.
        prefs.edit().putString(KEY_SERIAL, fresh).apply()
        return fresh
    }

    private fun build(): String {
        // Example shape: "UID-" + 36-char random UUID + "-FK".
        return "UID-${UUID.randomUUID()}${appSuffix()}"
    }

    private fun appSuffix(): String = "-FK"
}
