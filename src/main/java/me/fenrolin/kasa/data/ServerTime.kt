package me.fenrolin.kasa.data

/** Vrijeme na serveru. */
data class ServerTime(
    val epoch: Long,
    val date: String,
    val iso: String
)
