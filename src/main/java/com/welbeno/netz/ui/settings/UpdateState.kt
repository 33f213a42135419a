package com.welbeno.netz.ui.settings

import com.welbeno.netz.update.UpdateChecker

/** What the update row in Settings shows. */
internal sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpdateChecker.UpdateInfo) : UpdateState
    /**
     * percent is nullable, so anything rendering this state must handle a missing value.
     */
    data class Downloading(val percent: Int?) : UpdateState
    data class Error(val message: String) : UpdateState

    /** An update that cannot be installed on this device.
     *  @param requiredSdk the minimum SDK level the update requires. */
    data class Incompatible(val info: UpdateChecker.UpdateInfo, val requiredSdk: Int) : UpdateState
}

/** The state each check result gives. */
internal fun UpdateChecker.Result.toUpdateState(): UpdateState = when (this) {
    is UpdateChecker.Result.Available -> UpdateState.Available(info)
    is UpdateChecker.Result.Incompatible -> UpdateState.Incompatible(info, requiredSdk)
    UpdateChecker.Result.UpToDate -> UpdateState.UpToDate
    is UpdateChecker.Result.Error -> UpdateState.Error(message)
}
