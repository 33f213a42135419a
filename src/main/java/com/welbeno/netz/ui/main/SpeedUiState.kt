package com.welbeno.netz.ui.main

import com.welbeno.netz.speed.SpeedResult

/**
 * View-layer state of the speed-test flow. Derived 1:1 from [com.welbeno.netz.speed.SpeedTester.Progress]
 * via [toUiState].
 */
sealed interface SpeedUiState {
    /** Nothing has run yet. */
    data object Idle : SpeedUiState

    /** Ping phase running. [completed] of [total] probes are done so far. */
    data class Pinging(val completed: Int, val total: Int) : SpeedUiState

    /**
     * Download phase running. [percent] may be `null` when no progress percentage is known.
     */
    data class Downloading(val percent: Int?) : SpeedUiState

    /** The test finished. [result] holds the final numbers. */
    data class Done(val result: SpeedResult) : SpeedUiState

    /** The test failed. [message] is a short reason. */
    data class Failed(val message: String) : SpeedUiState
}
