/*
 * One stored cell row: position, coverage range in metres and radio code.
 */
package com.welbeno.netz.data.celldb

data class CellRow(
    val lat: Double,
    val lon: Double,
    val rangeMeters: Int,
    val radioCode: Int,
)
