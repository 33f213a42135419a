package com.welbeno.netz.telephony

/**
 * Was die große Anzeige-Karte zeigt.
 *
 * [text] ist die Überschrift zum Empfang. [detail] erklärt optional, wie
 * gestört die Verbindung ist — sonst null, die Karte zeigt dann nur die
 * Überschrift.
 */
internal data class HeadlineGuidance(
    val text: String,
    val detail: String?,
)
