package me.fenrolin.kasa.data

/** Način plaćanja iz bootstrapa. */
data class PaymentMethod(val id: Int, val code: String, val name: String, val type: String)
