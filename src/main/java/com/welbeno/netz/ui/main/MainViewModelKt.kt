@file:JvmName("MainViewModelKt")

package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.NeighborCell

private val dbmOrder: Comparator<NeighborCell> =
    compareByDescending {
        // Null dBm becomes Int.MIN_VALUE, so descending order puts unmeasured neighbours last:
        // -70, -90, null.
        it.dbm ?: Int.MIN_VALUE
    }

private val physicalOrder: Comparator<NeighborCell> =
    dbmOrder then
        compareBy {
            it.physicalId ?: Int.MAX_VALUE
        }

/**
 * Display order for neighbours: by received strength (strongest first, null last), then by physical
 * cell ID, then by channel number — null values last.
 */
val NEIGHBOR_ORDER: Comparator<NeighborCell> =
    physicalOrder then
        compareBy {
            it.arfcn ?: Int.MAX_VALUE
        }
