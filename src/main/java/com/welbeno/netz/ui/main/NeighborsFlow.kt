/*
 * Exposes the neighbor cells of each cell UI state as a list flow; it is empty when nothing is
 * known.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.NeighborCell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NeighborsFlow(private val upstream: Flow<CellUiState>) : Flow<List<NeighborCell>> {
    override suspend fun collect(collector: FlowCollector<List<NeighborCell>>) {
        // Each collect call starts an independent upstream collection.
        upstream.collect(NeighborsCollector(collector))
    }
}
