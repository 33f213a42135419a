/*
 * Maps telephony network generations to the cell database's integer radio codes and display
 * labels. CellLookup filters on these codes and decodes stored codes back into entries.
 */
package com.welbeno.netz.data.celldb

import com.welbeno.netz.telephony.NetworkGeneration

/** Radio technology with its numeric code in the cell database. */
enum class CellRadio(val code: Int, val label: String) {
    Gsm(0, "GSM"),
    Umts(1, "UMTS"),
    Lte(2, "LTE"),
    Nr(3, "5G NR"),
    ;

    companion object {
        /**
         * Searches the entries in order; any code outside the four entries, e.g. 7, gives null
         * rather than throwing.
         */
        fun fromCode(code: Int): CellRadio? = entries.firstOrNull { it.code == code }

        /** Null for [NetworkGeneration.Unknown]. */
        fun fromGeneration(generation: NetworkGeneration): CellRadio? =
            when (generation) {
                NetworkGeneration.Gsm -> Gsm
                NetworkGeneration.Wcdma -> Umts
                NetworkGeneration.Lte -> Lte
                NetworkGeneration.Nr -> Nr
                NetworkGeneration.Unknown -> null
            }
    }
}
