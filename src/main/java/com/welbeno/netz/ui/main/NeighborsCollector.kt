/*
 * Maps each cell UI state to the neighbor cells of its snapshot.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.NeighborCell

import kotlinx.coroutines.flow.FlowCollector

class NeighborsCollector(private val downstream: FlowCollector<List<NeighborCell>>) : FlowCollector<CellUiState> {
    override suspend fun emit(value: CellUiState) {
        // orEmpty turns a non-Ready state or a missing neighbor list into an empty list, so
        // downstream never receives null.
        val neighbors = (value as? CellUiState.Ready)?.snapshot?.neighbors.orEmpty()
        downstream.emit(neighbors)
    }
}
