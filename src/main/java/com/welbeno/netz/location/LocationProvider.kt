/*
 * Streams device positions from the GPS and network providers as one cold flow that merges cached
 * and live fixes. Each collection first sends recent last-known fixes, then registers one listener
 * on the main looper for every enabled provider. Both paths share the local `best` and go through
 * isBetter, so a network fix cannot replace a GPS fix less than 30 seconds older. Closing the flow
 * removes the listener, and conflation hands slow collectors only the latest position.
 */
package com.welbeno.netz.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn

/**
 * Liest Standort per Android-LocationManager. Nutzt [LocationManager.GPS_PROVIDER]
 * (GPS-Satelliten, auch ohne Internet) und [LocationManager.NETWORK_PROVIDER] (WLAN/Mobilfunk).
 */
class LocationProvider(context: Context) {

    private val appContext = context.applicationContext

    fun positions(): Flow<DevicePosition> = callbackFlow {
        // Without a LocationManager the flow stays open and emits nothing until the collector
        // cancels.
        val manager = appContext.getSystemService(LocationManager::class.java) ?: run {
            awaitClose { }
            return@callbackFlow
        }

        var best: Location? = null

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // A rejected fix changes neither `best` nor the output.
                if (!isBetter(location, best)) return
                best = location
                trySend(location.toDevicePosition())
            }

            @Deprecated("Ab API 29 nicht mehr aufgerufen")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            override fun onProviderDisabled(provider: String) = Unit
        }

        for (provider in PROVIDERS) {
            // A call that throws, a null result or a stale fix simply adds no seed for that
            // provider.
            runCatching { manager.getLastKnownLocation(provider) }
                .getOrNull()
                ?.takeIf { it.isFresh() && isBetter(it, best) }
                ?.let {
                    best = it
                    trySend(it.toDevicePosition())
                }
        }

        // Counts successful registrations; a disabled provider or a throwing call counts as zero.
        val registered = PROVIDERS.count { provider ->
            runCatching {
                if (!manager.isProviderEnabled(provider)) return@runCatching false
                manager.requestLocationUpdates(
                    provider,
                    MIN_INTERVAL_MILLIS,
                    MIN_DISTANCE_METERS,
                    listener,
                    Looper.getMainLooper()
                )
                true
            }.getOrDefault(false)
        }

        awaitClose {
            // Removal is attempted only if at least one registration succeeded.
            if (registered > 0) {
                runCatching { manager.removeUpdates(listener) }
            }
        }
    }
        .flowOn(Dispatchers.IO)
        .conflate()

    /**
     * Missing accuracy becomes null, but missing altitude becomes 0.0.
     */
    private fun Location.toDevicePosition(): DevicePosition =
        DevicePosition(
            lat = latitude,
            lon = longitude,
            accuracyMeters = if (hasAccuracy()) accuracy else null,
            altitudeMeters = if (hasAltitude()) altitude else 0.0,
            timeMillis = time,
            fromGps = provider == LocationManager.GPS_PROVIDER
        )

    /**
     * Cached fixes older than two minutes are ignored.
     */
    private fun Location.isFresh(): Boolean =
        System.currentTimeMillis() - time <= LAST_KNOWN_MAX_AGE_MILLIS

    /**
     * For example, with a GPS fix at 10,000 ms, a network fix at 35,000 ms is rejected because it
     * is 25,000 ms later. One at 45,000 ms is accepted, and a GPS candidate always is.
     */
    private fun isBetter(candidate: Location, current: Location?): Boolean {
        if (current == null) return true
        if (candidate.provider == LocationManager.GPS_PROVIDER) return true
        val freshGps = current.provider == LocationManager.GPS_PROVIDER &&
            candidate.time - current.time < GPS_FRESH_MILLIS
        return !freshGps
    }

    private companion object {
        private const val MIN_INTERVAL_MILLIS = 2_000L
        private const val MIN_DISTANCE_METERS = 5f
        private const val LAST_KNOWN_MAX_AGE_MILLIS = 120_000L
        private const val GPS_FRESH_MILLIS = 30_000L

        private val PROVIDERS = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        )
    }
}
