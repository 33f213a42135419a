package com.welbeno.netz.telephony

/**
 * Ein Nachbar-Kandidat (nicht registriert, aber von der Antenne wahrgenommen) —
 * allgemeingültig über 2G/3G/4G/5G, soweit die jeweilige Generation das mitliefert.
 */
data class NeighborCell(
    val generation: NetworkGeneration,
    val mcc: String?,
    val mnc: String?,
    val areaCode: Int?,
    /**
     * Zell-ID — je nach Generation unterschiedlich breit, daher Long.
     */
    val cellId: Long?,
    /**
     * „PSC"/„PCI"/„BSIC" — was genau [physicalId] ist. null, wenn Android die
     * physische Zell-ID nicht meldet.
     */
    val physicalIdLabel: String?,
    /**
     * Physische Zell-ID wie PCI/PSC.
     */
    val physicalId: Int?,
    /**
     * Bezeichnung der Kanalnummer, etwa „ARFCN" oder „EARFCN" — was genau
     * [arfcn] ist.
     */
    val arfcnLabel: String,
    /**
     * Nummer des Frequenzkanals.
     */
    val arfcn: Int?,
    /**
     * Band-Nummern; leer, wenn keine gemeldet werden.
     */
    val bands: List<Int>,
    /**
     * Pegel in dBm.
     */
    val dbm: Int?,
    val level: Int,
)
