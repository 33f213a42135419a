/*
 * Mirrors each speed-test progress update into the view model's speed state as a UI state.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.speed.SpeedTester

import kotlinx.coroutines.flow.FlowCollector

internal class SpeedProgressCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<SpeedTester.Progress> {
    override suspend fun emit(value: SpeedTester.Progress) {
        // Each update replaces the previous state.
        viewModel._speedState.value = value.toUiState()
    }
}
