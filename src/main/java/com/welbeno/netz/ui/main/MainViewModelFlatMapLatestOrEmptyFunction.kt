/*
 * Gates a cell state stream on a Boolean. True calls the source factory and forwards everything
 * the new flow emits; false emits nothing and returns at once.
 */
package com.welbeno.netz.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

class MainViewModelFlatMapLatestOrEmptyFunction<T : Boolean>(
    private val source: () -> Flow<CellUiState>,
) {

    suspend operator fun invoke(collector: FlowCollector<CellUiState>, value: T) = collector.emitAll(
        flow = when (value) {
            // source() runs on every true value, so each call builds a new flow.
            true -> source()
            else -> emptyFlow()
        },
    )
}
