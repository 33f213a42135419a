package com.welbeno.netz.ui.settings

import com.welbeno.netz.update.UpdateChecker

/**
 * Private, so only code in this file can create or match these states.
 */
private sealed interface UpdateState {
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
