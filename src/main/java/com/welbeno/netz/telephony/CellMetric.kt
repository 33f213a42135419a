package com.welbeno.netz.telephony

/** Eine Messwert-Zeile der Zellkarte, etwa „RSRP" und „-95 dBm". */
data class CellMetric(val label: String, val value: String)
