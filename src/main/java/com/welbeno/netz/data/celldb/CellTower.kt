package com.welbeno.netz.data.celldb

/** A cell position. `exactRadioMatch` is false when the row was found without filtering on the key's radio — see [CellLookup]. */
data class CellTower(
    val lat: Double,
    val lon: Double,
    val rangeMeters: Int,
    val radio: CellRadio?,
    val exactRadioMatch: Boolean,
)
