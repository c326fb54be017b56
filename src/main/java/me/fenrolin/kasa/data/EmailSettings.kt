package me.fenrolin.kasa.data

/** SMTP podešavanja za slanje e-pošte. */
data class EmailSettings(
    val server: String = "",
    val port: Int = 587,
    val security: String = "tls",
    val user: String = "",
    val pass: String = "",
    val potpis: String = "",
    val bcc: String = ""            // podrazumevana BCC adresa
)
