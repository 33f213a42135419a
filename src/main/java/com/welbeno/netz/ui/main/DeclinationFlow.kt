package com.welbeno.netz.ui.main

import com.welbeno.netz.location.DevicePosition

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Magnetic declination in degrees at the latest device position; 0° before the first fix.
 * See [DeclinationCollector].
 */
class DeclinationFlow(private val upstream: Flow<DevicePosition?>) : Flow<Double> {
    /**
     * Each collect restarts upstream; values pass through in the collector's coroutine,
     * unbuffered.
     */
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(DeclinationCollector(collector))
    }
}
