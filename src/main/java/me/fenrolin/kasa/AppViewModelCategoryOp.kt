/*
 * Sends the category action to the server. Name, id, parent and icon are added only when given,
 * and objekatId is always added. Success runs onDone before reloading home data. Any failure
 * clears catBusy and shows a message.
 */
package me.fenrolin.kasa

import me.fenrolin.kasa.data.ApiResult
import me.fenrolin.kasa.data.t

import org.json.JSONObject

internal suspend fun AppViewModel.categoryOp(action: String, tip: String, level: Int, naziv: String, id: Int?, parentId: Int?, ikonica: String?, tok: String, onDone: () -> Unit) {
    val b = JSONObject().put("action", action).put("tip", tip).put("level", level)
    if (naziv.isNotBlank()) b.put("naziv", naziv.trim())
    if (id != null) b.put("id", id)
    if (parentId != null) b.put("parent_id", parentId)
    if (ikonica != null) b.put("ikonica", ikonica.trim())
    b.put("objekat_id", objekatId)
    when (val r = api.kategorijaOp(tok, b)) {
        is ApiResult.Ok -> { catBusy = false; onDone(); loadHome(tok) }
        is ApiResult.Err -> { catBusy = false; infoMessage = r.message.ifBlank { r.code } }
        is ApiResult.Network -> { catBusy = false; infoMessage = "Nema veze sa serverom - potreban internet.".t() }
    }
}
