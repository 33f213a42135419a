@file:JvmName("LinkQualityKt")

package com.welbeno.netz.telephony

/**
 * Plausible Wertebereiche für SNR und RSRQ in dB; was außerhalb liegt, gilt
 * nicht als Messergebnis.
 */
val PLAUSIBLE_SNR_DB: IntRange = -23..40
/**
 * Values outside these ranges, such as SNR 41 or RSRQ -44, make the plausible helpers return null,
 * so LinkQuality.of ignores them.
 */
val PLAUSIBLE_RSRQ_DB: IntRange = -43..20
/**
 * CLEAN_MIN_SNR_DB must stay above DISTURBED_BELOW_SNR_DB. Otherwise the first branch catches
 * every value that would fall between them, and SlightlyDisturbed can never come from SNR.
 */
const val CLEAN_MIN_SNR_DB = 13
const val DISTURBED_BELOW_SNR_DB = 0

/**
 * Der Wert, wenn er im plausiblen Bereich liegt — nur dann greift die
 * Schwellen-Logik darüber. Sonst null.
 */
internal fun plausibleSnrDb(value: Int?): Int? =
    value?.takeIf { it in PLAUSIBLE_SNR_DB }

internal fun plausibleRsrqDb(value: Int?): Int? =
    value?.takeIf { it in PLAUSIBLE_RSRQ_DB }
/**
 * The same ordering rule holds for RSRQ: -10 must stay above -15, or the middle band disappears.
 */
const val CLEAN_MIN_RSRQ_DB = -10
const val DISTURBED_BELOW_RSRQ_DB = -15

/**
 * Überschrift aus Signalstärke und Verbindungsgüte: ob der Empfang schwach ist
 * und wie gestört die Verbindung ist.
 */
internal fun receptionSummary(signal: SignalQuality, link: LinkQuality): String =
    if (signal.isWeak) when (link) {
        // Schwach, aber sauber: Sachverhalt statt Versprechen.
        LinkQuality.Clean ->
            "Schwacher Empfang, aber sauber: Gedämpft wird das Signal von " +
                "Entfernung oder Wänden, gestört wird es nicht. Ein Ortswechsel ans " +
                "Fenster, ins Freie oder eine Etage höher bringt dir hier am meisten."
        LinkQuality.SlightlyDisturbed ->
            "Schwacher Empfang und leichte Störungen. Wechsle zuerst den Ort — ein " +
                "stärkeres Signal deckt kleine Störungen meist mit ab."
        // Schlechtester Fall: schwach UND gestört.
        LinkQuality.Disturbed ->
            "Schwacher Empfang und dazu stark gestört — die ungünstigste " +
                "Kombination. Ein paar Schritte reichen dagegen selten; wenn du " +
                "kannst, probier einen deutlich anderen Standort."
    } else when (link) {
        LinkQuality.Clean ->
            "Guter Empfang, saubere Verbindung. Hakt trotzdem etwas, liegt es jedenfalls " +
                "nicht am Signal deines Masts — gemessen ist nur dieser Weg, nicht das " +
                "Netz dahinter."
        LinkQuality.SlightlyDisturbed ->
            "Guter Empfang, leicht gestörte Verbindung. Das kostet dich höchstens etwas " +
                "Tempo; ein Ortswechsel ändert daran meist wenig."
        // Das Gegenstück: gut reinkommen, trotzdem gestört. Genannt wird keine
        // Wahrscheinlichkeit, sondern was überhaupt in Frage kommt.
        LinkQuality.Disturbed ->
            "Guter Empfang und trotzdem stark gestört: Das Signal deines Masts kommt " +
                "kräftig an, wird aber überlagert. Ein Ortswechsel hilft dagegen meist " +
                "weniger als bei schwachem Empfang. Woher die Störung kommt, misst die " +
                "App nicht — ein ausgelasteter Mast kommt ebenso in Frage wie ein " +
                "Nachbarmast auf derselben Frequenz oder ein Standort am Rand des " +
                "Funkbereichs."
    }

/**
 * Ohne Signal, ohne Messung oder ohne bekannte Verbindungsgüte bleibt es beim
 * Rat der Signalstärke; sonst die Zusammenfassung samt Begründung der Güte.
 */
internal fun headlineGuidance(
    quality: SignalQuality,
    link: LinkQuality?,
    hasMeasurement: Boolean,
): HeadlineGuidance = when {
    // None is checked first, so a device without signal never gets a summary, even when a link
    // quality is known.
    quality == SignalQuality.None -> HeadlineGuidance(quality.advice, null)
    !hasMeasurement -> HeadlineGuidance(quality.advice, null)
    // With no known link quality, the plain advice stays and detail is null, so the card shows
    // only the headline.
    link == null -> HeadlineGuidance(quality.advice, null)
    else -> HeadlineGuidance(receptionSummary(quality, link), link.reason)
}
