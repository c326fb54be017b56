package me.fenrolin.kasa.ui

import android.content.Context
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Font Awesome ikone po imenu. Mapa ime→codepoint čita se iz assets/fontawesome/icons.tsv,
 * a font iz assets/fontawesome/fa-regular-400.otf; oboje se učitava lijeno i dijeli u cijeloj appi.
 */
object FaIcons {

    @Volatile private var map: Map<String, Char>? = null
    @Volatile private var listing: List<Pair<String, Char>>? = null
    @Volatile private var family: FontFamily? = null

    private fun ensure(ctx: Context) {
        if (map != null) return
        val m = LinkedHashMap<String, Char>(4096)
        // A missing or unreadable asset is swallowed, so the map stays empty and every lookup
        // returns null instead of crashing.
        runCatching {
            ctx.assets.open("fontawesome/icons.tsv").bufferedReader().useLines { lines ->
                lines.forEach { ln ->
                    val tab = ln.indexOf('\t')
                    // Lines without a tab, or with the tab first (empty key), are skipped; a
                    // non-hex codepoint skips just that line.
                    if (tab > 0) ln.substring(0, tab).let { k ->
                        ln.substring(tab + 1).trim().toIntOrNull(16)?.let { cp -> m[k] = cp.toChar() }
                    }
                }
            }
        }
        // Racing threads may both parse the file; each publishes a complete map, so the last write
        // wins harmlessly.
        map = m
        // Follows file order because the map is a LinkedHashMap, so duplicate names keep their
        // first position but the last codepoint.
        listing = m.entries.map { it.key to it.value }
    }

    /** Normalizira naziv ("fas fa-user", "user") u ključ mape. */
    private fun norm(name: String): String =
        name.trim().lowercase().substringAfterLast(' ').removePrefix("fa-")

    /** FontFamily Font Awesome glifova. */
    fun family(ctx: Context): FontFamily = family ?: FontFamily(
        Font("fontawesome/fa-regular-400.otf", ctx.assets)
    ).also { family = it }

    /** Znak za ime ikone; null ako ikona nije u fontu. */
    fun char(ctx: Context, name: String?): Char? {
        if (name.isNullOrBlank()) return null
        ensure(ctx)
        val m = map ?: return null
        // Tries the normalized key first, then the raw trimmed name, so "fas fa-user" and "user"
        // both resolve.
        return m[norm(name)] ?: m[name.trim()]
    }

    /** Svi parovi ime→znak, npr. za picker. */
    fun all(ctx: Context): List<Pair<String, Char>> {
        ensure(ctx)
        return listing ?: emptyList()
    }
}
