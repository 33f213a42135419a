package com.welbeno.netz.telephony

/**
 * Qualität als Erklärung statt als Zahl: jede Stufe trägt ein Label und einen Hinweis,
 * was sie im Alltag bedeutet.
 */
enum class SignalQuality(val label: String, val advice: String) {
    None(
        label = "Kein Empfang",
        advice = "Keine nutzbare Verbindung. Flugmodus prüfen, sonst hilft nur ein Ortswechsel " +
            "— im Freien und erhöht stehen.",
    ),
    Poor(
        label = "Sehr schwach",
        advice = "Telefonate brechen hier ab. Ans Fenster gehen oder ins Freie, Kellerräume " +
            "und Gebäudekerne meiden.",
    ),
    Fair(
        label = "Schwach",
        advice = "Reicht zum Telefonieren, für Daten zäh. Ein paar Meter Richtung Fenster oder " +
            "eine Etage höher bringen oft eine ganze Stufe.",
    ),
    Good(
        label = "Gut",
        advice = "Alltagstauglich — Daten und Sprache laufen stabil.",
    ),
    Excellent(
        label = "Sehr gut",
        advice = "Ausgezeichnet. Besser wird es an diesem Ort nicht.",
    ),
    /**
     * The declaration order runs from worst to best.
     */
    ;

    /** Stufen 0–2 gelten als schwacher Empfang. */
    val isWeak: Boolean get() = this == None || this == Poor || this == Fair

    companion object {
        /** Abbildung der Signalstufe (0–4) auf eine Qualität; alles ab 4 ist [Excellent]. */
        fun fromLevel(level: Int): SignalQuality = when {
            // Levels above 4 also map to Excellent, and negative levels fall through to None like
            // 0.
            level >= 4 -> Excellent
            level == 3 -> Good
            level == 2 -> Fair
            level == 1 -> Poor
            else -> None
        }
    }
}
