package me.fenrolin.kasa.data

/** Ishod štampe: odštampano, pregled na ekranu (nema štampača) ili greška. */
sealed interface PrintResult {
    data object Ok : PrintResult
    data class Preview(val text: String) : PrintResult
    data class Error(val message: String) : PrintResult
}
