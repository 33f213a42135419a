/*
 * Extracts the signal sample from each cell UI state.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.SignalSample

import kotlinx.coroutines.flow.FlowCollector

class SignalSampleCollector(private val downstream: FlowCollector<SignalSample?>) : FlowCollector<CellUiState> {
    override suspend fun emit(value: CellUiState) {
        // Upstream must emit only Ready states: any other state fails this cast with
        // ClassCastException, which ends the collection.
        downstream.emit((value as CellUiState.Ready).snapshot.signalSample)
    }
}
