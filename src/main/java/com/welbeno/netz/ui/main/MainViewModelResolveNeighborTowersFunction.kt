/*
 * Looks up each key in the cell database and builds a map from key to tower, leaving out keys
 * whose lookup returns null.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellKey
import com.welbeno.netz.data.celldb.CellTower
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelResolveNeighborTowersFunction(
    private val keys: Set<CellKey>,
    private val model: MainViewModel,
) {

    /**
     * Lookups run one after another in the set's iteration order; an empty set gives an empty map.
     */
    suspend operator fun invoke(scope: CoroutineScope): Map<CellKey, CellTower> = keys
        .mapNotNull { key -> model.cellDbManager.lookup(key)?.let { key to it } }
        .toMap()
}
