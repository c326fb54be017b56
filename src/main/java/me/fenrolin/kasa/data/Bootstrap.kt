/*
 * Gathers the firma, which may be null, and every list and setting into one data class that is
 * compared and copied by value.
 */
package me.fenrolin.kasa.data

/**
 * Only the first six parameters must be passed; the other seven fall back to defaults.
 */
data class Bootstrap(
    val firma: Firma?,
    val objekti: List<Objekat>,
    val operators: List<Operator>,
    val categories: List<Category>,
    val paymentMethods: List<PaymentMethod>,
    val items: List<Item>,
    val taxRates: List<TaxRate> = emptyList(),
    val kupci: List<Kupac> = emptyList(),
    val drzave: List<Drzava> = emptyList(),
    val emailSettings: EmailSettings = EmailSettings(),
    val permissions: Permissions = Permissions(),
    val settingsJson: String = "",
    val offlineKodovi: List<OfflineKod> = emptyList()
)
