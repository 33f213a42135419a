package com.welbeno.netz.data.celldb

/**
 * As a fun interface, it can be implemented with a single lambda.
 */
fun interface CellRowSource {
    /** Returns the first row for the cell identity, filtered by `radio` when it is given. */
    fun firstMatch(
        mcc: Int,
        mnc: Int,
        area: Int,
        cell: Long,
        radio: Int?,
    ): CellRow?
}
