package com.welbeno.netz.telephony

/**
 * 3GPP-Bandnummern und ihre Frequenzbereiche: LTE-Bänder heißen „B…", NR-Bänder „n…".
 * Die Tabelle kennt die gängigen Bänder; ein unbekanntes zeigt nur seine Nummer.
 */
object RadioBands {

    /** Frequenz in MHz je LTE-Band. */
    private val LTE_MHZ = mapOf(
        1 to 2100, 2 to 1900, 3 to 1800, 4 to 1700, 5 to 850, 7 to 2600, 8 to 900,
        12 to 700, 13 to 700, 17 to 700, 20 to 800, 25 to 1900, 28 to 700, 32 to 1500,
        38 to 2600, 40 to 2300, 41 to 2500, 66 to 1700, 71 to 600,
    )

    /** Frequenz in MHz je NR-Band. */
    private val NR_MHZ = mapOf(
        1 to 2100, 3 to 1800, 5 to 850, 7 to 2600, 8 to 900, 20 to 800, 28 to 700,
        38 to 2600, 41 to 2500, 71 to 600, 77 to 3700, 78 to 3500, 79 to 4700,
    )

    /** Das erste gemeldete Band; null, wenn keines gemeldet wird. */
    fun primaryBand(generation: NetworkGeneration, bands: List<Int>): Int? = bands.firstOrNull()

    /** „B20 (800 MHz)" bzw. „n78 (3500 MHz)"; ohne Tabelleneintrag nur „B20" bzw. „n78". */
    fun nameWithFrequency(generation: NetworkGeneration, band: Int): String {
        val (prefix, table) = when (generation) {
            NetworkGeneration.Lte -> "B" to LTE_MHZ
            NetworkGeneration.Nr -> "n" to NR_MHZ
            // Other generations report no bands here, so the number stands alone.
            else -> "" to emptyMap()
        }
        val mhz = table[band] ?: return "$prefix$band"
        return "$prefix$band ($mhz MHz)"
    }
}
