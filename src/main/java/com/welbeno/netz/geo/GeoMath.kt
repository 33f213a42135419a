package com.welbeno.netz.geo

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure geodesy and angle helpers.
 *
 * All angles are expressed in degrees, normalized to the [0, 360) compass range unless
 * documented otherwise. Distances use a spherical Earth model (haversine).
 *
 * This is intentionally dependency-free (no Android/location classes).
 */
object GeoMath {

    /** Mean Earth radius in meters. */
    const val EARTH_RADIUS_METERS = 6_371_008.8

    private val COMPASS_POINTS = arrayOf("N", "NO", "O", "SO", "S", "SW", "W", "NW")

    /** Great-circle distance in meters between (latFrom, lonFrom) and (latTo, lonTo) via haversine. */
    fun distanceMeters(latFrom: Double, lonFrom: Double, latTo: Double, lonTo: Double): Double {
        // The latitude and longitude differences are taken in radians before halving, because sin
        // expects radians.
        val dLat = Math.toRadians(latTo - latFrom)
        val dLon = Math.toRadians(lonTo - lonFrom)
        val lat1 = Math.toRadians(latFrom)
        val lat2 = Math.toRadians(latTo)
        val sinDLat = sin(dLat / 2)
        val sinDLon = sin(dLon / 2)
        val h = sinDLat * sinDLat + cos(lat1) * cos(lat2) * sinDLon * sinDLon
        // Clamp against tiny floating-point overshoot before asin/sqrt.
        val c = 2 * asin(sqrt(h.coerceAtMost(1.0)))
        // c is the central angle in radians, so multiplying by the radius gives arc length. One
        // degree of latitude comes to about 111,195 m.
        return EARTH_RADIUS_METERS * c
    }

    /**
     * Initial true (geographic) bearing in degrees, normalized to [0, 360) from the starting point
     * to (latTo, lonTo). 0 = due north, 90 = due east. Standard initial-bearing formula.
     */
    fun bearingDegrees(latFrom: Double, lonFrom: Double, latTo: Double, lonTo: Double): Double {
        val lat1 = Math.toRadians(latFrom)
        val lat2 = Math.toRadians(latTo)
        val dLon = Math.toRadians(lonTo - lonFrom)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns (-180, 180], so western bearings come out negative. Normalizing maps -90
        // to 270.
        val degrees = Math.toDegrees(atan2(y, x))
        return normalizeDegrees(degrees)
    }

    /** Normalizes [degrees] into the [0, 360) range (handles negatives and wrap-around). */
    fun normalizeDegrees(degrees: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -30 % 360 is -30. The branch below turns
        // that into 330.
        val mod = degrees % 360.0
        return if (mod < 0) mod + 360.0 else mod
    }

    /**
     * The signed shortest angular difference from [from] to [to] in degrees, in the range
     * (-180, 180].
     */
    fun angleDelta(from: Double, to: Double): Double {
        // The delta is normalized first so the wrap is handled. For 350 → 10 it gives 20, and for
        // 10 → 350 it gives 340, which becomes -20. Exactly 180 stays positive, so the range is
        // (-180, 180].
        var delta = normalizeDegrees(to - from)
        if (delta > 180.0) delta -= 360.0
        return delta
    }

    /**
     * One step of a circular low-pass filter on a heading, normalized into [0, 360). [factor] is the
     * fraction of the shortest rotation applied per call (e.g. 0.1 smooths heavily, 1.0 = no smoothing).
     */
    fun smoothAngle(previous: Double, next: Double, factor: Double = 0.15): Double {
        val delta = angleDelta(previous, next)
        // Steps along the shortest arc so it never swings the long way round. For previous 350,
        // next 10 and factor 0.15, the delta is 20 and the result is 353.
        return normalizeDegrees(previous + factor * delta)
    }

    /**
     * A short compass point ("N", "NO", "O", "SO", "S", "SW", "W", "NW") for a [bearingDegrees].
     * Splits the circle into eight 45°-wide sectors centered on each point.
     */
    fun compassPoint(bearingDegrees: Double): String {
        val normalized = normalizeDegrees(bearingDegrees)
        // The 22.5 offset centers each sector on its point, and % 8 folds the top half of the
        // north sector back to 0. For 350: (350 + 22.5) / 45 = 8.27, which gives index 8 % 8 = 0,
        // so "N".
        val index = (((normalized + 22.5) / 45.0).toInt()) % 8
        return COMPASS_POINTS[index]
    }

    /** Human-readable distance: "842 m" below 1 km, otherwise "3,7 km" (one decimal, de-DE comma). */
    fun formatDistance(meters: Double): String {
        return if (meters < 1000.0) {
            "${meters.roundToInt()} m"
        } else {
            // Locale.GERMANY makes the decimal separator a comma, so 3700 m gives "3,7 km".
            String.format(Locale.GERMANY, "%.1f km", meters / 1000.0)
        }
    }

    /**
     * Human-readable uncertainty radius, e.g. "± 800 m" or "± 1,2 km". Returns null when
     * the range is not positive.
     */
    fun formatRange(rangeMeters: Int): String? {
        if (rangeMeters <= 0) return null
        return if (rangeMeters < 1000) {
            "± $rangeMeters m"
        } else {
            // Dividing by 1000.0 rather than 1000 avoids integer division, so 1200 gives "± 1,2
            // km" instead of "1,0".
            String.format(Locale.GERMANY, "± %.1f km", rangeMeters / 1000.0)
        }
    }

    /**
     * Rotation (in degrees) to apply to the navigation arrow so it points toward the tower, given the
     * [deviceAzimuth] (direction the phone's top currently faces, clockwise). The arrow itself points
     * "up" (0°), so we rotate it by the relative bearing. Result normalized to [0, 360).
     */
    fun arrowRotation(bearingToTower: Double, deviceAzimuth: Double?): Float {
        val az = deviceAzimuth ?: 0.0 // no azimuth -> rotate by the plain bearing
        // Bearing 90 with azimuth 30 gives 60. A null azimuth treats the phone as facing 0.
        return normalizeDegrees(bearingToTower - az).toFloat()
    }

    /**
     * True when the phone's top is pointing at the tower within [toleranceDegrees] (signed-delta
     * aware, so e.g. an azimuth of 8° vs. a bearing of 358° still counts as aligned with a 12° tolerance).
     */
    fun isAligned(bearing: Double, azimuth: Double, toleranceDegrees: Double = 12.0): Boolean {
        // With azimuth 8 and bearing 358, angleDelta gives -10, whose absolute value is within 12.
        return kotlin.math.abs(angleDelta(azimuth, bearing)) <= toleranceDegrees
    }
}
