package com.welbeno.netz.telephony

/** Ein Messpunkt im [SignalHistory]-Verlauf. */
data class SignalSample(val elapsedMillis: Long, val dbm: Int?, val cellMarker: String?)
