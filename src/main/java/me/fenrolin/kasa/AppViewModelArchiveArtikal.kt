package me.fenrolin.kasa

import me.fenrolin.kasa.data.t

import org.json.JSONObject

/**
 * Archiving re-sends the item through the create endpoint with "archive" set; every branch clears
 * artikalBusy so the form is never left locked.
 */
internal suspend fun AppViewModel.archiveArtikal(item: me.fenrolin.kasa.data.Item, tok: String) {
    val body = JSONObject().put("tip", item.type).put("id", item.id)
        .put("naziv", item.name)
        .put("cijena", item.price .replace(',', '.'))
        .put("archive", true)
    when (val r = api.createArtikal(tok, body)) {
        is me.fenrolin.kasa.data.ApiResult.Ok -> {
            artikalBusy = false; showArtikal = null; editArtikalItem = null
            infoMessage = "Stavka \"${item.name}\" je arhivirana. Osvježavam katalog…"
            // The catalog is reloaded after success so the archived item drops out of the list.
            loadHome(tok)
        }
        is me.fenrolin.kasa.data.ApiResult.Err -> {
            artikalBusy = false; infoMessage = "Arhiviranje odbijeno: ${r.message.ifBlank { r.code }}"
        }
        is me.fenrolin.kasa.data.ApiResult.Network -> {
            artikalBusy = false; infoMessage = "Nema veze sa serverom - potreban internet.".t()
        }
    }
}
