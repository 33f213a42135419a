/*
 * Turns a mobile country code into a German country name for display, falling back to a generic
 * label. The table lists only a fixed set of mostly European codes, so callers must accept the
 * fallback text for all others.
 */
package com.welbeno.netz.data.celldb

/**
 * Static MCC → country-name table. Unknown MCCs fall back to `MCC nnn`.
 */
internal object MccCountries {
    /**
     * Several codes share a name, e.g. 234 and 235 both map to Vereinigtes Königreich, so the map
     * cannot be inverted to recover a single code.
     */
    private val TABLE: Map<Int, String> =
        mapOf(
            202 to "Griechenland",
            204 to "Niederlande",
            206 to "Belgien",
            208 to "Frankreich",
            212 to "Monaco",
            213 to "Andorra",
            214 to "Spanien",
            216 to "Ungarn",
            218 to "Bosnien und Herzegowina",
            219 to "Kroatien",
            220 to "Serbien",
            221 to "Kosovo",
            222 to "Italien",
            225 to "Vatikanstadt",
            226 to "Rumänien",
            228 to "Schweiz",
            230 to "Tschechien",
            231 to "Slowakei",
            232 to "Österreich",
            234 to "Vereinigtes Königreich",
            235 to "Vereinigtes Königreich",
            238 to "Dänemark",
            240 to "Schweden",
            242 to "Norwegen",
            244 to "Finnland",
            246 to "Litauen",
            247 to "Lettland",
            248 to "Estland",
            250 to "Russland",
            255 to "Ukraine",
            257 to "Belarus",
            259 to "Moldau",
            260 to "Polen",
            262 to "Deutschland",
            266 to "Gibraltar",
            268 to "Portugal",
            270 to "Luxemburg",
            272 to "Irland",
            274 to "Island",
            276 to "Albanien",
            278 to "Malta",
            280 to "Zypern",
            282 to "Georgien",
            283 to "Armenien",
            284 to "Bulgarien",
            286 to "Türkei",
            288 to "Färöer",
            290 to "Grönland",
            292 to "San Marino",
            293 to "Slowenien",
            294 to "Nordmazedonien",
            295 to "Liechtenstein",
            297 to "Montenegro",
        )

    /**
     * Never returns null: a code missing from the table, including a negative one, becomes the
     * label plus the raw number, e.g. 310 gives "MCC 310".
     */
    fun displayName(mcc: Int): String = TABLE[mcc] ?: "MCC $mcc"
}
