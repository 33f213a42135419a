/*
 * Exposes the signal sample of each cell UI state and inherits the Ready-only precondition of
 * SignalSampleCollector.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.SignalSample

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SignalSampleFlow(private val upstream: Flow<CellUiState>) : Flow<SignalSample?> {
    override suspend fun collect(collector: FlowCollector<SignalSample?>) {
        // Each collect call re-collects upstream.
        upstream.collect(SignalSampleCollector(collector))
    }
}
