package com.welbeno.netz.data.celldb

/**
 * Resolves a [CellKey] against a [CellRowSource].
 *
 * A row matching the key's radio is preferred; otherwise the first row for the identity without a
 * radio filter is used and reported with [CellTower.exactRadioMatch] set to false.
 */
object CellLookup {
    fun lookup(
        source: CellRowSource,
        key: CellKey,
    ): CellTower? {
        // A null radio skips the filtered query and goes straight to the unfiltered one.
        key.radio?.code?.let { radioCode ->
            source.firstMatch(key.mcc, key.mnc, key.area, key.cell, radioCode)?.let { return it.toTower(exactRadioMatch = true) }
        }
        // The fallback row may belong to any radio. The row's own code is reported, not the key's.
        return source.firstMatch(key.mcc, key.mnc, key.area, key.cell, radio = null)?.toTower(exactRadioMatch = false)
    }

    private fun CellRow.toTower(exactRadioMatch: Boolean): CellTower =
        CellTower(
            lat = lat,
            lon = lon,
            rangeMeters = rangeMeters,
            radio = CellRadio.fromCode(radioCode),
            exactRadioMatch = exactRadioMatch,
        )
}
