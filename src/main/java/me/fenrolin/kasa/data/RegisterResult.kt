package me.fenrolin.kasa.data

/** Odgovor registracije uređaja. */
data class RegisterResult(
    val token: String,
    val firma: Firma?,
    val objekti: List<Objekat>,
    val operators: List<Operator>,
    val fiscal: FiscalBundle?
)
