/*
 * Wraps the view model's bearing-state builder as a callable object. It hands on the tower state,
 * the device position and the download without change. The builder receives the position as its
 * fix argument.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.location.DevicePosition

internal class MainViewModelBearingStateFunction(
    private val viewModel: MainViewModel,
) {

    suspend operator fun invoke(
        towerState: MainViewModel.TowerState,
        position: DevicePosition,
        download: CellDbManager.Download,
    ): BearingUiState = viewModel.buildBearingState(
        towerState = towerState,
        fix = position,
        download = download,
    )
}
