/*
 * Defines a closed set of UI states, from loading through registration and approval to ready or
 * failed, each holding only its own data.
 */
package me.fenrolin.kasa

import me.fenrolin.kasa.data.Bootstrap
import me.fenrolin.kasa.data.Objekat

sealed interface UiState {
    data object Loading : UiState
    /**
     * The defaults of false and null give a fresh state with no request in progress and no error
     * shown.
     */
    data class NeedRegister(
        val serial: String,
        val submitting: Boolean = false,
        val error: String? = null,
    ) : UiState
    data class PickObjekatApproval(
        val serial: String,
        val objekti: List<Objekat>,
        val submitting: Boolean = false,
        val error: String? = null,
    ) : UiState
    data class PendingApproval(val serial: String) : UiState
    data class Ready(val data: Bootstrap) : UiState
    data class Failed(val message: String, val serial: String) : UiState
}
