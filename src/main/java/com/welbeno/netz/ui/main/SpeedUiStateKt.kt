@file:JvmName("SpeedUiStateKt")

package com.welbeno.netz.ui.main

import com.welbeno.netz.speed.SpeedTester

/** Derive the UI state view from the engine's progress flow. */
fun SpeedTester.Progress.toUiState(): SpeedUiState = when (this) {
    is SpeedTester.Progress.Ping -> SpeedUiState.Pinging(completed = completed, total = total)
    is SpeedTester.Progress.Download -> SpeedUiState.Downloading(percent = percent)
    is SpeedTester.Progress.Finished -> SpeedUiState.Done(result)
    is SpeedTester.Progress.Failed -> SpeedUiState.Failed(message)
}
