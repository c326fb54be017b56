/*
 * Loads the avans balance by the kupac's id and skips a null kupac.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.Kupac

internal suspend fun loadAvansIfKupac(kupac: Kupac?, vm: AppViewModel) {
    if (kupac != null) vm.loadAvansBalance(kupac.id)
}
