package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.TaDistance

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Null when the state is not ready or no serving cell is known. */
class TaDistanceFlow(private val upstream: Flow<CellUiState>) : Flow<TaDistance?> {
    /**
     * One emission per upstream state, so a lost serving cell emits null.
     */
    override suspend fun collect(collector: FlowCollector<TaDistance?>) {
        upstream.collect(TaDistanceCollector(collector))
    }
}
