package com.welbeno.netz.telephony

/**
 * SNR und RSRQ — die Güte des Signals an sich, nicht nur wie stark das Funkfeld
 * ankommt.
 *
 * SNR misst, wie klar das Signal deines Masts gegen alles ringsum ist —
 * Rauschen, aber auch den Funkverkehr anderer Masten.
 */
data class LinkMetrics(
    val rsrqDb: Int?,
    val snrDb: Int?,
)
