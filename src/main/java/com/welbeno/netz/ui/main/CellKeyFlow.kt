/*
 * Wraps upstream flows so that each collection subscribes upstream and passes every value through
 * a collector adapter, which emits the derived keys to the caller's collector.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellKey
import com.welbeno.netz.telephony.NeighborCell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellKeyFlow(private val upstream: Flow<CellUiState>) : Flow<CellKey?> {
    override suspend fun collect(collector: FlowCollector<CellKey?>) {
        // Each collect call restarts upstream collection, so separate collectors never share
        // state.
        upstream.collect(CellKeyCollector(collector))
    }
}

class NeighborKeysFlow(
    private val source: Flow<List<NeighborCell>>,
) : Flow<Set<CellKey>> {
    override suspend fun collect(collector: FlowCollector<Set<CellKey>>) {
        source.collect(NeighborKeysCollector(collector))
    }
}
