/*
 * Jetpack Compose screens for a device's setup and session flow: choosing a language, loading,
 * failure, waiting for approval, device registration, operator PIN entry, picking from a list, and
 * a home summary. None of them holds app state or navigates. Each renders the values it is given
 * and reports user actions through callback lambdas, so the caller decides which screen comes
 * next. Only the registration and PIN screens keep local input state, held with remember. The
 * form-like screens share the scrolling ScreenColumn, while the loading, failure and approval
 * screens use centered columns that do not scroll.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.fenrolin.kasa.R
import me.fenrolin.kasa.data.AppLang
import me.fenrolin.kasa.data.Bootstrap
import me.fenrolin.kasa.data.t

/** Izbor jezika. */
@Composable
fun LanguageScreen(onPick: (String) -> Unit) {
    ScreenColumn {
        // The logo gets its own full-width, center-aligned column because ScreenColumn aligns
        // children to Start, which would otherwise push the logo to the left edge.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Logo(96.dp) }
        Spacer(Modifier.height(8.dp))
        // This heading is a fixed two-language literal, since no language has been chosen yet when
        // this screen shows.
        Text("Izaberite jezik / Choose language", style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        // One button is drawn per AppLang entry, in declaration order. Each button shows the
        // entry's native label and passes its code to onPick.
        for (l in AppLang.entries) {
            Button(onClick = { onPick(l.code) }, modifier = Modifier.fillMaxWidth()) { Text(l.native) }
        }
    }
}

/** Logo iz resursa. */
@Composable
fun Logo(size: Dp = 72.dp) {
    // Only the height is fixed, so the width follows the drawable's own aspect ratio under Image's
    // default Fit scaling.
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = "pos-vendor.example",
        modifier = Modifier.height(size)
    )
}

/**
 * This is the shared scaffold for the scrollable screens. verticalScroll comes before padding, so
 * the 24dp padding sits inside the scrolled content and moves with it. spacedBy adds 12dp between
 * every child, so an explicit Spacer adds to that gap rather than replacing it.
 */
@Composable
private fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * This screen takes no parameters or callbacks and only shows a spinner under the logo. It stays
 * until the caller composes something else.
 */
@Composable
fun LoadingScreen() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Logo(96.dp)
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator()
        Text(t("Učitavanje…"), Modifier.padding(top = 16.dp))
    }
}

/**
 * The message is shown exactly as the caller gives it, and the serial is printed below it.
 * Retrying is entirely up to the caller through onRetry.
 */
@Composable
fun FailedScreen(message: String, serial: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Logo(80.dp)
        Spacer(Modifier.height(16.dp))
        Text(t("Greška"), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.error)
        Text(message, Modifier.padding(vertical = 12.dp), textAlign = TextAlign.Center)
        Text(t("Serijski") + ": " + serial, style = MaterialTheme.typography.bodySmall)
        Button(onClick = onRetry, modifier = Modifier.padding(top = 16.dp)) { Text("Pokušaj ponovo") }
    }
}

/**
 * This screen has no callbacks, so nothing on it can leave it. It stays until the caller stops
 * composing it.
 */
@Composable
fun PendingApprovalScreen(serial: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Logo(88.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            t("Registracija uspješna"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        Text(
            t("Uređaj čeka odobrenje administratora za korišćenje aplikacije."),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 8.dp)
        )
        Spacer(Modifier.height(8.dp))
        Text(
            t("Aplikacija će se automatski otvoriti čim uređaj bude odobren."),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 8.dp)
        )
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator()
        Spacer(Modifier.height(24.dp))
        Text(t("Serijski broj") + ": " + serial, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The three inputs are local remember state, so they survive recomposition but reset whenever this
 * screen leaves composition. The submitting and error values come from the caller, which owns the
 * request.
 */
@Composable
fun RegisterScreen(
    serial: String,
    submitting: Boolean,
    error: String?,
    onSubmit: (String, String, String) -> Unit
) {
    var pib by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    ScreenColumn {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Logo(88.dp) }
        Text(t("Registracija uređaja"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(t("Uređaj nije prijavljen. Unesi pristupne podatke firme."), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(pib, { pib = it }, label = { Text("PIB firme") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(pass, { pass = it }, label = { Text("AppKasa lozinka") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
        // The numeric keyboard is only a hint: nothing here limits the characters or enforces the
        // six-digit length named in the label.
        OutlinedTextField(code, { code = it }, label = { Text("Registracioni kod (6 cifara)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth())
        // A null error shows nothing, and any non-null string, even an empty one, adds a Text.
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        // The button is enabled only when no submission is running and all three fields are
        // non-blank. A field of only spaces counts as blank and keeps it disabled. Values go to
        // onSubmit untrimmed, in the order PIB, password, code, and the submitting check prevents
        // a second send while one is in flight.
        Button(
            onClick = { onSubmit(pib, pass, code) },
            enabled = !submitting && pib.isNotBlank() && pass.isNotBlank() && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text(t(if (submitting) "Slanje…" else "Registruj uređaj")) }
        Text(t("Serijski broj") + ": " + serial, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
    }
}

/**
 * onSubmit answers synchronously with a Boolean. Only a false result changes anything on this
 * screen.
 */
@Composable
fun PinScreen(operatorName: String, onSubmit: (String) -> Boolean, onBack: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var err by remember { mutableStateOf(false) }
    ScreenColumn {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Logo(72.dp) }
        Text(t("Prijava operatera"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(operatorName, style = MaterialTheme.typography.titleMedium)
        // Any edit clears the error flag, so the wrong-PIN message disappears as soon as the user
        // types again.
        OutlinedTextField(
            pin, { pin = it; err = false }, label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        if (err) Text(t("Pogrešan PIN"), color = MaterialTheme.colorScheme.error)
        // On rejection, the error is shown and the PIN is cleared. This also disables the button
        // again, because the PIN is now blank. On acceptance, nothing here resets.
        Button(
            onClick = { if (!onSubmit(pin)) { err = true; pin = "" } },
            enabled = pin.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Potvrdi PIN") }
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Nazad") }
    }
}

/**
 * This is a generic list picker: label turns each item into button text, and onPick receives the
 * item itself. Passing a null onBack hides the back button, for a step with nowhere to return to.
 */
@Composable
fun <T> SelectScreen(
    title: String,
    subtitle: String,
    items: List<T>,
    label: (T) -> String,
    onPick: (T) -> Unit,
    onBack: (() -> Unit)? = null
) {
    ScreenColumn {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Logo(64.dp) }
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium)
        // An empty list shows only a placeholder line, with no item buttons.
        if (items.isEmpty()) Text(t("Nema stavki."))
        items.forEach { item ->
            Button(onClick = { onPick(item) }, modifier = Modifier.fillMaxWidth()) { Text(label(item)) }
        }
        if (onBack != null) OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Nazad") }
    }
}

/**
 * This screen shows the bootstrap summary plus the current objekat and operator names. Buttons
 * send change and logout requests back to the caller.
 */
@Composable
fun HomeScreen(
    bootstrap: Bootstrap,
    objekatName: String,
    operatorName: String,
    onChangeObjekat: () -> Unit,
    onChangeOperator: () -> Unit,
    onLogout: () -> Unit
) {
    ScreenColumn {
        Logo(56.dp)
        // When firma is null, the title falls back to the literal "Kasa" and the PIB line below is
        // skipped.
        Text(bootstrap.firma?.name ?: "Kasa", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        bootstrap.firma?.let { Text("PIB: ${it.pib}", style = MaterialTheme.typography.bodySmall) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Objekat: $objekatName", style = MaterialTheme.typography.titleMedium)
                Text("Operater: $operatorName", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = onChangeObjekat, modifier = Modifier.fillMaxWidth()) { Text("Promeni objekat") }
                OutlinedButton(onClick = onChangeOperator, modifier = Modifier.fillMaxWidth()) { Text("Promeni operatera") }
            }
        }
        // The headings count the full lists, but only the first 12 entries are shown. For example,
        // 30 items yields a "(30)" heading with 12 bullet lines. Payment methods are listed in
        // full.
        InfoCard("Grupe (${bootstrap.categories.size})", bootstrap.categories.take(12).joinToString("\n") { "• ${it.name}" })
        // Each price is interpolated through its own string form, with no formatting applied here.
        InfoCard("Artikli/usluge (${bootstrap.items.size})", bootstrap.items.take(12).joinToString("\n") { "• ${it.name} - ${it.price}" })
        InfoCard(t("Načini plaćanja"), bootstrap.paymentMethods.joinToString("\n") { "• ${it.name}" })
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Odjavi uređaj") }
    }
}

/**
 * The body Text is dropped when the text is blank. For example, an empty list joins to an empty
 * string, so the card shows only its title.
 */
@Composable
private fun InfoCard(title: String, text: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (text.isNotBlank()) Text(text)
        }
    }
}
