package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.NeighborCell

/**
 * Pairs a neighbour with per-row extras; data-class equality compares all four fields.
 */
data class NeighborDetails(
    val neighbor: NeighborCell,
    /** Whether this neighbour has a cell identity to look up. */
    val identified: Boolean,
    /** Distance to this neighbour in metres; null when unknown. */
    val distanceMeters: Double?,
    /** Bearing to this neighbour in degrees; null when unknown. */
    val bearingDegrees: Double?,
)
