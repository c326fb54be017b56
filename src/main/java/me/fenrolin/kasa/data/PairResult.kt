/*
 * Carries a registrationRequired flag along with a token and korisnikId, both of which may be
 * null.
 */
package me.fenrolin.kasa.data

data class PairResult(
    val registrationRequired: Boolean,
    val token: String?,
    val korisnikId: Int?
)
