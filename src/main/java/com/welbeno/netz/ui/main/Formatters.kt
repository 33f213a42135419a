package com.welbeno.netz.ui.main

import com.welbeno.netz.geo.GeoMath
import com.welbeno.netz.telephony.TaDistance
import java.util.Locale
import kotlin.math.roundToInt

/** Deutsche Darstellung der Messgrößen (Komma als Dezimaltrennzeichen). */

fun formatMbits(megabitsPerSecond: Double): String =
    if (megabitsPerSecond < 1.0) "%.2f MBit/s".format(Locale.GERMANY, megabitsPerSecond) else "%.1f MBit/s".format(Locale.GERMANY, megabitsPerSecond)

/**
 * Divides by 1 048 576, so the unit is binary megabytes: 5 242 880 bytes gives "5,0 MB".
 */
fun formatMegabytes(bytes: Long): String =
    "%.1f MB".format(Locale.GERMANY, bytes / 1_048_576.0)

fun formatSeconds(millis: Long): String =
    "%.1f s".format(Locale.GERMANY, millis / 1000.0)

/**
 * The German locale groups thousands with dots, so 1234567 becomes "1.234.567".
 */
fun formatCount(count: Int): String = "%,d".format(Locale.GERMANY, count)

/** 2024-09-24 -> 24.09.2024 (sonst unverändert). */
fun formatGermanDate(isoDate: String): String {
    val parts = isoDate.split('-')
    // Any three dash-separated parts are reversed without checking them, so "a-b-c" gives "c.b.a".
    return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else isoDate
}

/**
 * Strecke zum Netz aus der Funklaufzeit. Bei 0 m nur "unter" einer TA-Stufe,
 * sonst die ungefähre Strecke mit "≈".
 */
fun formatTaDistance(ta: TaDistance): String =
    if (ta.meters == 0) "unter ${ta.unitMeters.roundToInt()} m"
    else "≈ ${GeoMath.formatDistance(ta.meters.toDouble())}"

/** Grenzen der TA-Schätzung als eigener Satz. */
fun formatTaAccuracy(ta: TaDistance): String =
    "Aus der Funklaufzeit zum Netz, Stufen von rund ${ta.unitMeters.roundToInt()} m — bei " +
        "Reflexionen eher zu groß, und nicht jedes Modem meldet den Wert gleich."

/** Kompassangabe: "NO · 51°". */
fun formatBearing(degrees: Double): String =
    "${GeoMath.compassPoint(degrees)} · ${degrees.toInt()}°"
