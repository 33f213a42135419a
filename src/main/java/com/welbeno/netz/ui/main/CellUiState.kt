package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.CellSnapshot

/** UI state for the cell information card. */
sealed interface CellUiState {
    /**
     * Repeated Loading values compare equal and print as Loading.
     */
    data object Loading : CellUiState

    /** Permissions are missing. */
    data object AwaitingPermission : CellUiState

    /** A snapshot is ready to render. */
    data class Ready(val snapshot: CellSnapshot) : CellUiState
}
