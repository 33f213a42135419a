package com.welbeno.netz.telephony

/**
 * Alles, was die Antenne gerade wahrnimmt — eine einzelne Messung, keine History.
 * Dasselbe Modell für 2G, 3G, 4G und 5G.
 *
 * Einheit aller Pegel in dbm: dBm (dB relativ zu 1 mW). Negativer Wert, größer
 * (näher an 0) = stärker: -60 ist stärker als -70.
 */
data class CellSnapshot(
    val operatorName: String?,
    val operatorNumeric: String?,
    val dataNetworkType: String?,
    val serving: ServingCell?,
    val neighbors: List<NeighborCell>,
    val error: CellReadError?,
) {
    /**
     * Computed from neighbors on every read, so it always matches the list, and is 0 when none are
     * seen.
     */
    val neighborCount: Int get() = neighbors.size

    companion object {
        val Empty = CellSnapshot(null, null, null, null, emptyList(), null)
    }
}
