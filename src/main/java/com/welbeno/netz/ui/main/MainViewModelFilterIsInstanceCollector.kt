/*
 * Filters a flow's values by their runtime type, handing CellUiState.Ready values to the
 * downstream collector.
 */
package com.welbeno.netz.ui.main

import kotlinx.coroutines.flow.FlowCollector

// Passes on only CellUiState.Ready values.
internal class MainViewModelFilterIsInstanceCollector<T>(private val downstream: FlowCollector<T>) :
    FlowCollector<T> {

    /**
     * Every other value, including null, is dropped and never reaches downstream.
     */
    override suspend fun emit(value: T) = when (value) {
        is CellUiState.Ready -> downstream.emit(value = value)
        else -> Unit
    }
}
