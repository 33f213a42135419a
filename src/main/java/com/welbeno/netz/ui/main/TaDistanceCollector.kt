/*
 * Extracts the serving cell's timing-advance distance from each cell UI state.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.TaDistance

import kotlinx.coroutines.flow.FlowCollector

class TaDistanceCollector(private val downstream: FlowCollector<TaDistance?>) : FlowCollector<CellUiState> {
    override suspend fun emit(value: CellUiState) {
        // The result is null if the state is not Ready or if the snapshot, serving cell or
        // distance is null.
        val distance = (value as? CellUiState.Ready)?.snapshot?.serving?.taDistance
        downstream.emit(distance)
    }
}
