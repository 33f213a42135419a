package com.welbeno.netz.telephony

/** Distanz in Metern samt Auflösung (eine Schrittweite). */
data class TaDistance(val meters: Int, val unitMeters: Double)
