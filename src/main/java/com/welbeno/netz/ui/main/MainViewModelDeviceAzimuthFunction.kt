/*
 * Corrects a magnetic heading by adding the correction and passing the sum to
 * GeoMath.normalizeDegrees; a null heading gives null.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.geo.GeoMath

internal class MainViewModelDeviceAzimuthFunction {

    suspend operator fun invoke(magnetic: Double?, correction: Double): Double? =
        magnetic?.let { GeoMath.normalizeDegrees(it + correction) }
}
