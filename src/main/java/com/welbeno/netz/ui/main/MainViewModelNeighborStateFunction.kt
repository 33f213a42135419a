/*
 * Wraps the view model's neighbor-details builder as a callable object. It hands on the neighbor
 * cell list, the towers mapped by cell key, and the device position, which the builder receives as
 * fix.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellKey
import com.welbeno.netz.data.celldb.CellTower
import com.welbeno.netz.location.DevicePosition
import com.welbeno.netz.telephony.NeighborCell

internal class MainViewModelNeighborStateFunction(
    private val viewModel: MainViewModel,
) {

    suspend operator fun invoke(
        neighbors: List<NeighborCell>,
        towers: Map<CellKey, CellTower>,
        position: DevicePosition,
    ): List<NeighborDetails> = viewModel.buildNeighborDetails(
        neighbors = neighbors,
        towers = towers,
        fix = position,
    )
}
