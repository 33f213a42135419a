/*
 * Reliability verdicts returned by SignalHistory.stability(), each with a short label and a longer
 * explanation. Collecting comes first; the other three are picked from the dBm spread.
 */
package com.welbeno.netz.telephony

/**
 * Wie verlässlich der angezeigte Empfang ist — abgeleitet aus [SignalHistory].
 */
enum class SignalStability(val label: String, val explanation: String) {
    /**
     * Returned while fewer than 10 measured samples exist, or while they span under 30 seconds.
     */
    Collecting(
        label = "Sammle Messwerte …",
        explanation = "Für eine Aussage über die Stabilität braucht die App etwa eine halbe " +
            "Minute Verlauf.",
    ),
    /**
     * Spread (max minus min dBm) of at most 6, e.g. -90 to -95 gives 5.
     */
    Stable(
        label = "Stabil",
        explanation = "Die Position ist verlässlich — was du jetzt siehst, bleibt so.",
    ),
    /**
     * Spread of 7 to 12 dB.
     */
    Fluctuating(
        label = "Leicht schwankend",
        explanation = "Der Pegel wandert um etwa eine Balken-Stufe. Für Telefonate unkritisch, " +
            "große Downloads können ins Stocken geraten.",
    ),
    /**
     * Spread above 12 dB.
     */
    Unstable(
        label = "Stark schwankend",
        explanation = "Der Empfang bricht immer wieder ein. Ein paar Meter Ortswechsel ändern " +
            "hier mehr als Abwarten — und für einen wichtigen Anruf ist die Stelle nicht geeignet.",
    ),
}
