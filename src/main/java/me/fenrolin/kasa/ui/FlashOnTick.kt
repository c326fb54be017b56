package me.fenrolin.kasa.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Nakon dodavanja stavke košarica kratko (350 ms) zabljesne.
internal suspend fun flashOnTick(addTick: Int, flash: MutableState<Boolean>) { if (addTick > 0) { flash.value = true; delay(350); flash.value = false } }
