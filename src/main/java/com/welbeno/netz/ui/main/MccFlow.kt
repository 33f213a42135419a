/*
 * Exposes the current MCC of each cell UI state as a nullable Int flow.
 */
package com.welbeno.netz.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MccFlow(private val upstream: Flow<CellUiState>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // Each collect call re-collects upstream from scratch.
        upstream.collect(MccCollector(collector))
    }
}
