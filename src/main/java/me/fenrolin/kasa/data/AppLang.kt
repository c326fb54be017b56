package me.fenrolin.kasa.data

/** Podržani jezici aplikacije. Podrazumijevani je crnogorski (sr). */
enum class AppLang(val code: String, val native: String) {
    SR("sr", "Crnogorski"),
    EN("en", "English");

    companion object {
        /**
         * Any value other than "en", including null, selects SR.
         */
        fun of(code: String?): AppLang = if (code == "en") EN else SR
    }
}
