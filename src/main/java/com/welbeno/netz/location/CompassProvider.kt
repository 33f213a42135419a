package com.welbeno.netz.location

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.welbeno.netz.geo.GeoMath
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlin.math.abs

/**
 * Provides the device's magnetic **azimuth** ("compass heading") as a [Flow] of degrees in
 * [0, 360).
 *
 * Trivial jitter is gated with a minimum change threshold so collectors are not hammered on
 * every sensor sample.
 *
 * Declination / magnetic vs. true heading:
 * The `TYPE_ROTATION_VECTOR` sensor yields an azimuth relative to **magnetic north**, not true
 * (geographic) north. The magnetic **declination** at the position can be obtained with
 * [declinationDegrees] to compare against a [GeoMath.bearingDegrees] (a true geographic bearing).
 */
class CompassProvider(context: Context) {

    /**
     * Only the application context is held, so no Activity is kept alive by this provider.
     */
    private val appContext = context.applicationContext

    private val sensorManager: SensorManager? by lazy {
        appContext.getSystemService(SensorManager::class.java)
    }

    private val rotationSensor: Sensor? by lazy {
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }

    /**
     * Cold, conflated [Flow] of the device's magnetic azimuth in degrees [0, 360), smoothed and
     * gated to emissions of at least [MIN_CHANGE_DEGREES] (smallest-angle change).
     *
     * The listener runs sensor events on a dedicated background [HandlerThread] so the
     * rotation-vector updates never block the main thread.
     *
     * Emits nothing if no `TYPE_ROTATION_VECTOR` sensor is available.
     */
    fun magneticAzimuth(): Flow<Double> = callbackFlow {
        val sm = sensorManager
        val sensor = rotationSensor
        // callbackFlow requires awaitClose before the block ends, otherwise it fails with
        // IllegalStateException. That is why the no-sensor path still suspends.
        if (sm == null || sensor == null) {
            // No rotation sensor on this device: nothing to emit. Keep the flow open until cancelled.
            awaitClose { }
            return@callbackFlow
        }

        // These buffers are allocated once per collection and overwritten on every event. They are
        // only touched on the handler thread.
        val rotationMatrix = FloatArray(MATRIX_SIZE)
        val orientation = FloatArray(ORIENTATION_SIZE)
        // Last azimuth we actually emitted, used for the minimum-change gate.
        var lastEmitted: Double? = null
        // Last smoothed azimuth, kept across events for the low-pass filter.
        var smoothed: Double? = null

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // orientation[0] is the azimuth in radians, range [-PI, PI], 0 = magnetic north.
                val rawAzimuthDeg = Math.toDegrees(orientation[0].toDouble())
                // Maps getOrientation's [-180, 180] degrees into [0, 360), so -90 becomes 270.
                val normalizedRaw = GeoMath.normalizeDegrees(rawAzimuthDeg)

                // Circular low-pass filter so the needle doesn't dither.
                val prev = smoothed
                // The first sample seeds the filter directly rather than smoothing from an
                // arbitrary start value.
                val next = if (prev == null) normalizedRaw else GeoMath.smoothAngle(prev, normalizedRaw)
                smoothed = next

                // Gate emission to the minimum-change threshold (smallest angular delta from last emit).
                val prevEmitted = lastEmitted
                // The comparison is against the last emitted value, not the last sample, so a slow
                // drift still emits once it totals 0.5°. The signed delta makes 359.8 → 0.1 count
                // as 0.3°.
                if (prevEmitted == null || abs(GeoMath.angleDelta(prevEmitted, next)) >= MIN_CHANGE_DEGREES) {
                    lastEmitted = next
                    // trySend never suspends the sensor thread. Combined with conflate, a slow
                    // collector only sees the newest heading.
                    trySend(next)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

        // Run sensor callbacks off the main thread.
        val handlerThread = HandlerThread("compass-sensor").apply { start() }
        val handler = Handler(handlerThread.looper)

        // The handler makes callbacks arrive on the compass-sensor thread instead of the main
        // looper.
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI, handler)

        awaitClose {
            // The listener is unregistered before the thread quits, so no further events are
            // posted to it.
            sm.unregisterListener(listener)
            handlerThread.quitSafely()
        }
    }.conflate()

    companion object {
        /** Size of a 3x3 rotation matrix (9 floats). */
        private const val MATRIX_SIZE = 9

        /** Size of the SensorManager.getOrientation output (azimuth, pitch, roll). */
        private const val ORIENTATION_SIZE = 3

        /** Minimum magnetic-azimuth change (degrees) before a new value is emitted. */
        private const val MIN_CHANGE_DEGREES = 0.5

        /**
         * Magnetic declination in degrees at [position], i.e. the angle between magnetic and true
         * (geographic) north. Add this to a magnetic azimuth to obtain a true bearing comparable with
         * [GeoMath.bearingDegrees]. Positive = magnetic north is east of true north.
         *
         * Uses Android's [GeomagneticField] model evaluated at the position and its timestamp.
         * Altitude is taken from the fix (meters).
         */
        fun declinationDegrees(position: DevicePosition): Double {
            // The field model depends on time and position, so the fix time and altitude in meters
            // both affect the result.
            val field = GeomagneticField(
                position.lat.toFloat(),
                position.lon.toFloat(),
                position.altitudeMeters.toFloat(),
                position.timeMillis,
            )
            return field.declination.toDouble()
        }
    }
}
