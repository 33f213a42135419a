/*
 * Picks a cell state stream from a permission flag. When the flag is true, it forwards each
 * monitor snapshot wrapped as Ready; otherwise it emits a single AwaitingPermission state.
 */
package com.welbeno.netz.ui.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal class MainViewModelFlatMapLatestFunction(
    private val model: MainViewModel,
) {

    /**
     * emitAll suspends until the chosen flow completes, so the snapshot branch keeps running for
     * as long as the monitor's flow does.
     */
    suspend operator fun invoke(collector: FlowCollector<CellUiState>, value: Boolean) = collector.emitAll(
        flow = when (value) {
            true -> model.monitor.snapshots().map { snapshot ->
                CellUiState.Ready(
                    snapshot = snapshot,
                )
            }

            else -> flowOf(CellUiState.AwaitingPermission)
        },
    )
}
