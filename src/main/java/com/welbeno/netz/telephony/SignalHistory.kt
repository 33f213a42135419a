package com.welbeno.netz.telephony

/**
 * Rollierender Verlauf der bevorzugten Zelle. Unveränderlich: [plus] liefert eine neue Historie.
 *
 * Eine Stabilitätsaussage gibt es erst nach genügend Messwerten über eine Mindestzeit;
 * bis dahin meldet [stability] ausdrücklich, dass noch gesammelt wird.
 */
data class SignalHistory(val samples: List<SignalSample>) {

    /**
     * Samples older than two minutes before the new one are dropped, and a sample exactly
     * WINDOW_MILLIS old is kept. The new sample is appended unsorted, so list order is call order.
     * Example: new sample at 150_000 gives a cutoff of 30_000.
     */
    operator fun plus(sample: SignalSample): SignalHistory {
        val cutoff = sample.elapsedMillis - WINDOW_MILLIS
        val kept = samples.filter { it.elapsedMillis >= cutoff }
        return SignalHistory(kept + sample)
    }

    private val measured: List<SignalSample> get() = samples.filter { it.dbm != null }

    val minDbm: Int? get() = measured.mapNotNull { it.dbm }.minOrNull()
    val maxDbm: Int? get() = measured.mapNotNull { it.dbm }.maxOrNull()

    /**
     * Zeitpunkte ([SignalSample.elapsedMillis]), an denen die bevorzugte Zelle innerhalb des
     * rollierenden Fensters gewechselt hat. Messpunkte ohne Zellkennung werden übersprungen.
     */
    val cellChangeMarkers: List<Long>
        get() {
            val markers = mutableListOf<Long>()
            var previous: String? = null
            for (sample in samples) {
                val marker = sample.cellMarker ?: continue
                // A change counts only between consecutive samples that carry a marker. The first
                // marker never counts, and unmarked samples leave previous untouched.
                if (previous != null && previous != marker) markers += sample.elapsedMillis
                previous = marker
            }
            return markers
        }

    fun stability(): SignalStability {
        val values = measured
        if (values.size < MIN_SAMPLES) return SignalStability.Collecting
        // Takes the span from the first and last measured entries, so it relies on samples being
        // added in time order.
        if (values.last().elapsedMillis - values.first().elapsedMillis < MIN_TIME_SPAN_MILLIS) {
            return SignalStability.Collecting
        }

        // Here at least MIN_SAMPLES measured values exist, so both bounds are non-null. Example:
        // -95 to -88 dBm gives a spread of 7, which is Fluctuating.
        val spread = maxDbm!! - minDbm!!
        return when {
            spread <= STABLE_MAX_SPREAD_DB -> SignalStability.Stable
            spread <= MODERATE_MAX_SPREAD_DB -> SignalStability.Fluctuating
            else -> SignalStability.Unstable
        }
    }

    /** Ob die bevorzugte Zelle im Fenster mindestens [FREQUENT_CHANGE_COUNT]-mal gewechselt hat. */
    fun hasFrequentCellChanges(): Boolean = cellChangeMarkers.size >= FREQUENT_CHANGE_COUNT

    companion object {
        val Empty = SignalHistory(emptyList())

        /** Größter Abstand zwischen bestem und schlechtestem Wert, der noch als stabil bzw. leicht schwankend gilt. */
        const val STABLE_MAX_SPREAD_DB = 6
        const val MODERATE_MAX_SPREAD_DB = 12

        /** Unterhalb dieser Messpunktzahl gibt es keine Stabilitätsaussage, nur den Hinweis aufs Sammeln. */
        const val MIN_SAMPLES = 10
        const val MIN_TIME_SPAN_MILLIS = 30_000L

        const val FREQUENT_CHANGE_COUNT = 3

        const val WINDOW_MILLIS = 2 * 60_000L
    }
}
