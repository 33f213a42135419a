/*
 * Pairs a set of cell keys with the database state, both unchanged, so they travel together as one
 * value.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.data.celldb.CellKey

internal class MainViewModelNeighborTowersFunction {

    suspend operator fun invoke(
        keys: Set<CellKey>,
        dbState: CellDbManager.State,
    ): Pair<Set<CellKey>, CellDbManager.State> = keys to dbState
}
