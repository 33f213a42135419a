/*
 * Turns each cell UI state into its serving cell's key and forwards it, sending null when the
 * state isn't Ready or has no serving cell.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellKey
import kotlinx.coroutines.flow.FlowCollector

internal class CellKeyCollector(private val downstream: FlowCollector<CellKey?>) :
    FlowCollector<CellUiState> {

    override suspend fun emit(value: CellUiState) {
        val serving = (value as? CellUiState.Ready)?.snapshot?.serving
        val key = serving?.let { CellKey.fromServingCell(serving = it) }
        downstream.emit(value = key)
    }
}
