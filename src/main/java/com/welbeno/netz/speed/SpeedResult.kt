package com.welbeno.netz.speed

/**
 * Ergebnis eines Speed-Checks.
 *
 * @property pingMillis Median der gewerteten Antwortzeiten; null, wenn keine gewertet wurde
 * @property partial true, wenn der Download an der Frist abgebrochen wurde
 * @property networkType Netztyp zum Zeitpunkt des Starts, etwa „LTE"
 */
data class SpeedResult(
    val pingMillis: Long?,
    val bytesLoaded: Long,
    val durationMillis: Long,
    val partial: Boolean,
    val transport: ActiveTransport,
    val networkType: String?,
) {
    /** Aus geladenen Bytes und Dauer; 0, wenn keine Dauer gemessen wurde. */
    val megabitsPerSecond: Double
        get() = if (durationMillis <= 0) 0.0 else bytesLoaded * 8 / 1000.0 / durationMillis

    val rating: SpeedRating get() = SpeedRating.of(megabitsPerSecond)
}

/**
 * Baut das Ergebnis: der Ping ist der Median der übergebenen Messungen (die erste lässt der
 * Aufrufer schon weg), `partial` gilt, wenn die Frist den Download vor seinem Ende
 * abgeschnitten hat — bei unbekannter Länge ([expectedBytes] 0) immer.
 */
fun buildSpeedResult(
    pingSamples: List<Long>,
    downloadBytes: Long,
    durationMillis: Long,
    expectedBytes: Long,
    truncatedAtDeadline: Boolean,
    transport: ActiveTransport,
    networkType: String?,
): SpeedResult = SpeedResult(
    pingMillis = median(pingSamples),
    bytesLoaded = downloadBytes,
    durationMillis = durationMillis,
    partial = truncatedAtDeadline && (expectedBytes == 0L || downloadBytes < expectedBytes),
    transport = transport,
    networkType = networkType,
)

/** Bei gerader Anzahl der Mittelwert der beiden mittleren Werte, z. B. 10, 20, 30, 40 → 25. */
private fun median(samples: List<Long>): Long? {
    if (samples.isEmpty()) return null
    val sorted = samples.sorted()
    val mid = sorted.size / 2
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
}
