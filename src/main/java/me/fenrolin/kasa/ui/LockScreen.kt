/*
 * Draws a full-screen black unlock screen from the strings the caller passes in, with a clock that
 * keeps running, and sends any tap to the caller's onUnlock callback. One state value holds the
 * current time in epoch milliseconds. A coroutine tied to the composition rewrites it about once
 * per second. Each write recomposes the clock and date texts, which format that value with two
 * remembered formatters.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.fenrolin.kasa.R
import me.fenrolin.kasa.data.t
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ekran zaključavanja. Dodir bilo gdje otključava. Gore je logo, u sredini firma,
 * objekat i operater, a dolje sat i datum koji se osvježavaju svake sekunde.
 */
@Composable
fun LockScreen(
    firma: String,
    objekat: String,
    operater: String,
    onUnlock: () -> Unit
) {
    // Seeding the value with the current time lets the very first frame show the real time before
    // the loop's first pass.
    var sada by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keying on Unit starts the loop only once, when the screen enters the composition. Compose
    // cancels it when the screen leaves, at the delay suspension point; nothing else ends the
    // loop.
    LaunchedEffect(Unit) {
        while (true) {
            sada = System.currentTimeMillis()
            // The next write comes 1000 ms after the previous one plus scheduling time. So each
            // tick is at least a second apart, never shorter.
            delay(1000)
        }
    }
    // Remembering the formatters builds them once for this composition instead of on every
    // per-second recomposition. HH gives a 24-hour clock in the device locale. The date formatter
    // uses the Serbian (Montenegro) locale, so EEEE yields the weekday name in that language.
    val fmtSat = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    val fmtDatum = remember { SimpleDateFormat("EEEE, dd.MM.yyyy.", Locale("sr", "ME")) }

    // The click handler sits on the outermost box, and no child has a handler of its own. A tap
    // anywhere over the logo, texts or clock therefore reaches onUnlock.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(onClick = onUnlock),   // bilo gdje dodirom nastavlja u aplikaciju
        contentAlignment = Alignment.Center
    ) {
        // SpaceBetween pins the first group to the top and the last group to the bottom. The
        // leftover height is split equally on both sides of the middle group.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // A null contentDescription marks the logo as decorative for accessibility
                // services. Its width is 40 percent of the column's available width.
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.4f)
                        .padding(top = 28.dp)
                )
                Text(
                    "pos-terminal.example",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFFCFD8DC),
                    modifier = Modifier.padding(top = 10.dp)
                )
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    firma,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
                Text(
                    objekat,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color(0xFFCFD8DC),
                    textAlign = TextAlign.Center
                )
                Text(
                    operater,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color(0xFF90A4AE),
                    textAlign = TextAlign.Center
                )
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The clock and the date both read sada, so they always change on the same tick.
                Text(
                    fmtSat.format(Date(sada)),
                    style = MaterialTheme.typography.displayMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
                // Locale.ROOT keeps the casing free of locale-specific rules; for example, a
                // weekday such as "srijeda" becomes "Srijeda". The isEmpty check keeps substring
                // from failing on an empty result.
                Text(
                    // datum je zapisan malim slovom, pa se prvo slovo pretvara u veliko
                    fmtDatum.format(Date(sada)).let { d ->
                        if (d.isEmpty()) d
                        else d.substring(0, 1).uppercase(Locale.ROOT) + d.substring(1)
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = Color(0xFF90A4AE)
                )
                Text(
                    t("Dodirni za otključavanje"),
                    style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFF607D8B),
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}
