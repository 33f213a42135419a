package com.welbeno.netz.telephony

/**
 * Die bevorzugte (registrierte) Zelle — allgemeingültig über 2G/3G/4G/5G, soweit die jeweilige
 * Generation das mitliefert. Die Bezeichnungen sagen, was die Zahl daneben jeweils ist.
 */
data class ServingCell(
    val generation: NetworkGeneration,
    val mcc: String?,
    val mnc: String?,
    /** „TAC" oder „LAC" — was genau [areaCode] ist. */
    val areaCodeLabel: String,
    val areaCode: Int?,
    /** „CI", „NCI" oder „CID" — was genau [cellId] ist. */
    val cellIdLabel: String,
    /** Zell-ID — je nach Generation unterschiedlich breit, daher Long. */
    val cellId: Long?,
    val physicalIdLabel: String?,
    val physicalId: Int?,
    val arfcnLabel: String,
    val arfcn: Int?,
    /** Band-Nummern; leer, wenn keine gemeldet werden. */
    val bands: List<Int>,
    /** Pegel in dBm. */
    val dbm: Int?,
    val level: Int,
    val rsrqDb: Int?,
    val snrDb: Int?,
    /** Timing Advance in Stufen der Generation; null, wenn nicht gemeldet. */
    val timingAdvance: Int?,
    /** Messwert-Zeilen der Karte, nur die verfügbaren. */
    val metrics: List<CellMetric>,
) {
    /**
     * Kennung der Zelle für den Verlauf: ändert sie sich, zählt das als Zellwechsel. null ohne
     * Zell-ID.
     */
    val cellMarker: String? get() = cellId?.let { "${generation.name}:$mcc:$mnc:$areaCode:$it" }

    /** Entfernung zum Mast aus dem Timing Advance; null, wo die Generation keine kennt. */
    val taDistance: TaDistance? get() = TimingAdvance.of(timingAdvance, generation)
}
