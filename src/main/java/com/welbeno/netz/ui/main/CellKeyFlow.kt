package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellKeyFlow(private val upstream: Flow<CellUiState>) : Flow<CellKey?> {
    /**
     * Cold flow: each collect re-collects upstream and maps every state through CellKeyCollector.
     */
    override suspend fun collect(collector: FlowCollector<CellKey?>) {
        upstream.collect(CellKeyCollector(collector))
    }
}
