/*
 * Emits, for each neighbour list, the set of their cell keys.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellKey
import com.welbeno.netz.telephony.NeighborCell

import kotlinx.coroutines.flow.FlowCollector

class NeighborKeysCollector(
    private val downstream: FlowCollector<Set<CellKey>>,
) : FlowCollector<List<NeighborCell>> {
    override suspend fun emit(value: List<NeighborCell>) {
        // Neighbours yielding no key are skipped, and equal keys collapse into one entry; an empty
        // list still emits an empty set.
        val keys = value.mapNotNull { CellKey.fromNeighbor(it) }.toSet()
        downstream.emit(keys)
    }
}
