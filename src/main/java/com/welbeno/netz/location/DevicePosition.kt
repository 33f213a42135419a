package com.welbeno.netz.location

/**
 * A device position fix.
 *
 * @property lat latitude in degrees
 * @property lon longitude in degrees
 * @property accuracyMeters horizontal accuracy radius in meters, if reported
 * @property altitudeMeters altitude in meters; fed to [android.hardware.GeomagneticField] for the
 *   magnetic declination
 * @property timeMillis the fix time in epoch milliseconds (used to date the geomagnetic model)
 * @property fromGps true when the fix came from GPS
 */
data class DevicePosition(
    val lat: Double,
    val lon: Double,
    val accuracyMeters: Float?,
    val altitudeMeters: Double,
    val timeMillis: Long,
    val fromGps: Boolean,
)
