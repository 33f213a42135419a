package com.welbeno.netz.telephony

import kotlin.math.roundToInt

/** Distanzen zur Basisstation aus dem Timing Advance. */
object TimingAdvance {

    /** GSM-Schrittweite in Metern. */
    const val GSM_UNIT_METERS = 554.0

    /** LTE-Schrittweite in Metern. */
    const val LTE_UNIT_METERS = 78.12

    // Größte gültige TA-Werte; darüber gilt der Wert als ungültig.
    private const val GSM_MAX_UNITS = 63
    private const val LTE_MAX_UNITS = 1282

    /**
     * Distanz zur Basisstation, wenn die Schrittweite der Technik bekannt ist und der Wert im
     * gültigen Bereich liegt; sonst null.
     */
    fun of(timingAdvance: Int?, generation: NetworkGeneration): TaDistance? {
        val ta = timingAdvance ?: return null
        if (ta < 0) return null
        val unit = unitMeters(generation) ?: return null
        // Only GSM and LTE get past unitMeters, so every non-GSM value here is LTE.
        val maxUnits = if (generation == NetworkGeneration.Gsm) GSM_MAX_UNITS else LTE_MAX_UNITS
        if (ta > maxUnits) return null

        // Example: LTE ta 10 gives 781.2, rounded to 781 m. GSM ta 63 gives 34_902 m.
        return TaDistance(meters = (ta * unit).roundToInt(), unitMeters = unit)
    }

    fun unitMeters(generation: NetworkGeneration): Double? = when (generation) {
        NetworkGeneration.Gsm -> GSM_UNIT_METERS
        NetworkGeneration.Lte -> LTE_UNIT_METERS
        // These have no step width here, so of returns null for them before any range check.
        NetworkGeneration.Wcdma, NetworkGeneration.Nr, NetworkGeneration.Unknown -> null
    }
}
