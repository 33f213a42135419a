/*
 * Builds the numeric cell identity that CellLookup resolves from serving or neighbour cell
 * readings. Both factories share one converter, and any missing or non-numeric identity part
 * yields null rather than a partial key.
 */
package com.welbeno.netz.data.celldb

import com.welbeno.netz.telephony.NeighborCell
import com.welbeno.netz.telephony.NetworkGeneration
import com.welbeno.netz.telephony.ServingCell

/** The identity of a cell. `mcc`/`mnc` are already numeric; `radio == null` means the live signal reported an unknown generation. */
data class CellKey(
    val radio: CellRadio?,
    val mcc: Int,
    val mnc: Int,
    val area: Int,
    val cell: Long,
) {
    companion object {
        fun fromServingCell(serving: ServingCell): CellKey? = from(serving.generation, serving.mcc, serving.mnc, serving.areaCode, serving.cellId)
        fun fromNeighbor(neighbor: NeighborCell): CellKey? = from(neighbor.generation, neighbor.mcc, neighbor.mnc, neighbor.areaCode, neighbor.cellId)

        private fun from(
            generation: NetworkGeneration,
            mcc: String?,
            mnc: String?,
            area: Int?,
            cell: Long?,
        ): CellKey? {
            // Example: mcc "262" parses to 262, but null or "26x" makes the whole key null.
            val numericMcc = mcc?.toIntOrNull() ?: return null
            val numericMnc = mnc?.toIntOrNull() ?: return null
            // An unknown generation is not rejected; it leaves radio null, so the lookup skips its
            // radio-filtered query.
            val radio = CellRadio.fromGeneration(generation)
            if (area == null || cell == null) {
                return null
            }
            return CellKey(radio, numericMcc, numericMnc, area, cell)
        }
    }
}
