package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.data.celldb.CellKey

/**
 * Combines the current cell key, MCC and cell database state into a [MainViewModel.TowerState].
 */
internal class TowerStateLambda {
    suspend operator fun invoke(
        key: CellKey,
        mcc: Int?,
        dbState: CellDbManager.State,
    ): MainViewModel.TowerState {
        // The fourth field is always null here; the other three pass through unchanged.
        return MainViewModel.TowerState(key, mcc, dbState, null)
    }
}
