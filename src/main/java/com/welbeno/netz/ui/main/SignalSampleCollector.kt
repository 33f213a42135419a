package com.welbeno.netz.ui.main

import android.os.SystemClock

import com.welbeno.netz.telephony.SignalSample

import kotlinx.coroutines.flow.FlowCollector

class SignalSampleCollector(private val downstream: FlowCollector<SignalSample?>) : FlowCollector<CellUiState> {
    override suspend fun emit(value: CellUiState) {
        val serving = (value as CellUiState.Ready).snapshot.serving
        // Stamped at emission with monotonic elapsedRealtime; null serving cell still yields a
        // sample.
        downstream.emit(SignalSample(SystemClock.elapsedRealtime(), serving?.dbm, serving?.cellMarker))
    }
}
