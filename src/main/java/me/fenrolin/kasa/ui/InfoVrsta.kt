/*
 * Enumerates message kinds, each pairing a fixed title, a Material filled icon and a display
 * color.
 */
package me.fenrolin.kasa.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PublicOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Vrsta informativne poruke — naslov, ikona i boja. */
internal enum class InfoVrsta(
    val naslov: String,
    val ikona: ImageVector,
    val boja: Color,
) {
    /**
     * Packed ARGB colors; the leading FF means fully opaque, and this value recurs for SERVIS and
     * OFFLINE.
     */
    NEMA_NETA("Nema internet veze", Icons.Filled.PublicOff, Color(0xFFD97706)),
    SERVIS("Fiskalizacija nedostupna", Icons.Filled.CloudOff, Color(0xFFD97706)),
    /**
     * ODBIJEN shares its color with VRIJEME, setting both apart from NEMA_NETA, SERVIS and
     * OFFLINE.
     */
    ODBIJEN("Račun nije izdat", Icons.Filled.ErrorOutline, Color(0xFFDC2626)),
    VRIJEME("Provjerite datum i vrijeme", Icons.Filled.Schedule, Color(0xFFDC2626)),
    OFFLINE("Offline režim", Icons.Filled.LockOpen, Color(0xFFD97706)),
    /**
     * USPJEH and INFO each use a color no other entry shares.
     */
    USPJEH("Ponovo online", Icons.Filled.CheckCircle, Color(0xFF16A34A)),
    INFO("Info", Icons.Filled.Info, Color(0xFF2563EB)),
}
