package me.fenrolin.kasa.ui

/** Predefinirane SMTP postavke. */
internal data class SmtpPreset(val name: String, val server: String, val port: Int, val security: String)
