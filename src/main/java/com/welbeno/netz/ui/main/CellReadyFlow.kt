/*
 * Maps each cell snapshot from the source flow to a ready UI state.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.CellSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellReadyFlow(
    private val source: Flow<CellSnapshot>,
) : Flow<CellUiState.Ready> {
    override suspend fun collect(collector: FlowCollector<CellUiState.Ready>) {
        // Each collection collects the source anew.
        source.collect(CellReadyFlowCollector(collector))
    }
}
