package com.welbeno.netz.ui.main

import com.welbeno.netz.data.celldb.CellRadio
import com.welbeno.netz.data.celldb.MccCountries

/**
 * UI state for the offline tower-bearing card, one branch per
 * state the card can be in.
 */
sealed interface BearingUiState {
    /**
     * Every Loading is equal and prints as its name, so a StateFlow re-emitting it sees no change.
     */
    data object Loading : BearingUiState

    /** Waiting for a position fix. */
    data object AwaitingFix : BearingUiState

    /**
     * The current serving cell's MCC has no country database present.
     *
     * @param sizeBytes     Size of the country database in bytes.
     * @param sizeIsEstimate `true` when [sizeBytes] is an estimate.
     */
    data class DbMissing(
        val mcc: Int,
        val sizeBytes: Long,
        val sizeIsEstimate: Boolean,
    ) : BearingUiState {
        /**
         * This is a getter, not a constructor property, so it is left out of equals, hashCode,
         * toString and copy. It is looked up again from mcc on every read.
         */
        val countryName: String get() = MccCountries.displayName(mcc)
    }

    data class DbDownloading(
        val mcc: Int,
        /** Download progress in percent, or `null` when it can't be
         *  determined. */
        val percent: Int?,
        /** `true` while the downloaded package is being unpacked. */
        val unpacking: Boolean,
    ) : BearingUiState {
        /**
         * As in DbMissing, this is derived from mcc on each read and plays no part in equality.
         */
        val countryName: String get() = MccCountries.displayName(mcc)
    }

    data class DbError(
        val mcc: Int,
        val message: String,
    ) : BearingUiState {
        val countryName: String get() = MccCountries.displayName(mcc)
    }

    /** Serving cell has no usable identity — the bearing can't be
     *  computed. */
    data object NoCellIdentity : BearingUiState

    /**
     * Database present, but the serving cell isn't one the country
     * database knows about.
     */
    data class TowerUnknown(
        val mcc: Int,
        val generated: String,
        /** How many cells this country's database holds. */
        val cellCount: Int,
    ) : BearingUiState {
        /**
         * This is derived from mcc on each read; only mcc, generated and cellCount decide
         * equality.
         */
        val countryName: String get() = MccCountries.displayName(mcc)
    }

    /** The computed bearing to the serving tower. */
    data class Bearing(
        val distanceMeters: Double,
        /** Bearing from the user to the tower, in degrees. */
        val bearingDegrees: Double,
        /** The tower's range in metres, as stored in the database. */
        val towerRangeMeters: Int,
        val towerRadio: CellRadio?,
        /** `true` when the matched row's radio equals the serving
         *  radio. */
        val exactRadioMatch: Boolean,
        /** Horizontal position accuracy in metres, or null when
         *  unknown. */
        val positionAccuracyMeters: Float?,
        /** `true` when the position came from GPS. */
        val fromGps: Boolean,
        /** The database's generation timestamp, verbatim. */
        val generated: String,
    ) : BearingUiState
}
