/*
 * Maps each cell UI state to the current MCC of its snapshot.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.currentMcc

import kotlinx.coroutines.flow.FlowCollector

class MccCollector(private val downstream: FlowCollector<Int?>) : FlowCollector<CellUiState> {
    override suspend fun emit(value: CellUiState) {
        // The safe cast makes non-Ready states yield null instead of throwing.
        val snapshot = (value as? CellUiState.Ready)?.snapshot
        downstream.emit(snapshot?.let { currentMcc(it) })
    }
}
