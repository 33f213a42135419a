/*
 * Turns a stream of device positions into a stream of magnetic declination values computed by
 * CompassProvider.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.location.CompassProvider
import com.welbeno.netz.location.DevicePosition

import kotlinx.coroutines.flow.FlowCollector

/** Emits 0° while there is no fix yet. */
class DeclinationCollector(private val downstream: FlowCollector<Double>) : FlowCollector<DevicePosition?> {
    override suspend fun emit(value: DevicePosition?) {
        // The declination is recomputed on every emission, even when the position repeats.
        downstream.emit(value?.let { CompassProvider.declinationDegrees(it) } ?: 0.0)
    }
}
