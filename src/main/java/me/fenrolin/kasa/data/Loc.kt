package me.fenrolin.kasa.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Trenutno aktivni jezik aplikacije — globalno stanje koje okida rekompoziciju UI-a. */
object Loc {
    var lang by mutableStateOf(AppLang.SR)

    /**
     * Unknown codes are resolved by AppLang.of.
     */
    fun set(code: String) { lang = AppLang.of(code) }

    /** Prevod aktivnim jezikom. */
    fun t(sr: String): String = t(sr, lang)

    /** Prevod za određeni jezik. */
    fun t(sr: String, l: AppLang): String {
        // English falls back to the Serbian key when EN_MAP has no entry; any other language
        // always gets the Serbian text unchanged.
        return if (l == AppLang.EN) EN_MAP[sr] ?: sr else sr
    }
}

/** Prevod kao ekstenzija: `"…".t()`. */
fun String.t(): String = Loc.t(this)
