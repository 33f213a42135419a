/*
 * Wraps every incoming cell snapshot in a ready UI state and passes it straight downstream, with
 * no filtering.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.CellSnapshot

import kotlinx.coroutines.flow.FlowCollector

class CellReadyFlowCollector(
    private val downstream: FlowCollector<CellUiState.Ready>,
) : FlowCollector<CellSnapshot> {
    override suspend fun emit(value: CellSnapshot) {
        val ready = CellUiState.Ready(value)
        downstream.emit(ready)
    }
}
