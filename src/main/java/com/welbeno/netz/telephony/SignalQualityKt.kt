@file:JvmName("SignalQualityKt")

package com.welbeno.netz.telephony

/**
 * Die Qualitätsstufe zum Level — aber nur, wenn ein dBm-Messwert vorliegt; sonst null.
 */
fun measuredQuality(dbm: Int?, level: Int): SignalQuality? =
    dbm?.let { SignalQuality.fromLevel(level) }

/**
 * Hinweis, dass schwacher Empfang das Gerät stärker senden lässt. Nur bei vorhandener Messung
 * und schwacher Qualität, sonst null.
 */
fun uplinkPowerNote(quality: SignalQuality, hasMeasurement: Boolean): String? =
    if (hasMeasurement && quality.isWeak) {
        "Bei schwachem Empfang muss dein Gerät kräftiger senden, um den Mast zu erreichen. " +
            "Das kostet vor allem Akku."
    } else {
        // A weak quality without a measurement gets no note either.
        null
    }
