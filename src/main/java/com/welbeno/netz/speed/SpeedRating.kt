package com.welbeno.netz.speed

/** Einordnung der gemessenen Geschwindigkeit, mit dem, was sie im Alltag bedeutet. */
enum class SpeedRating(val label: String, val advice: String) {
    Slow(
        label = "Langsam",
        advice = "Für Nachrichten und einfache Webseiten reicht das, Videos und große Downloads " +
            "stocken.",
    ),
    Usable(
        label = "Brauchbar",
        advice = "Surfen, Musik und Videos in normaler Qualität laufen; große Downloads dauern.",
    ),
    Good(
        label = "Schnell",
        advice = "Auch HD-Videos, Videotelefonie und große Downloads laufen flüssig.",
    ),
    ;

    companion object {
        /** Untergrenzen in MBit/s für [Usable] und [Good]. */
        const val USABLE_MIN_MBITS = 5.0
        const val GOOD_MIN_MBITS = 25.0

        fun of(megabitsPerSecond: Double): SpeedRating = when {
            megabitsPerSecond >= GOOD_MIN_MBITS -> Good
            megabitsPerSecond >= USABLE_MIN_MBITS -> Usable
            else -> Slow
        }
    }
}
