/*
 * Archives an item by posting it to api.createArtikal with archive set to true. Success clears the
 * busy flag and dialog state, then reloads home data; any failure only clears the busy flag and
 * sets infoMessage.
 */
package me.fenrolin.kasa

import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.Item
import me.fenrolin.kasa.data.t

import org.json.JSONObject

internal suspend fun AppViewModel.archiveArtikal(item: Item, tok: String) {
    val body = JSONObject().put("tip", item.type).put("id", item.id)
        .put("naziv", item.name)
        .put("cijena", item.price .replace(',', '.'))
        .put("archive", true)
    when (val r = api.createArtikal(tok, body)) {
        is ApiResult.Ok -> {
            artikalBusy = false; showArtikal = null; editArtikalItem = null
            infoMessage = "Stavka \"${item.name}\" je arhivirana. Osvježavam katalog…"
            loadHome(tok)
        }
        is ApiResult.Err -> {
            artikalBusy = false; infoMessage = "Arhiviranje odbijeno: ${r.message.ifBlank { r.code }}"
        }
        is ApiResult.Network -> {
            artikalBusy = false; infoMessage = "Nema veze sa serverom - potreban internet.".t()
        }
    }
}
