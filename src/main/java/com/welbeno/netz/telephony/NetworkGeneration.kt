package com.welbeno.netz.telephony

/** Kurzbezeichnung der sichtbaren Mobilfunktechnologie — nur zur Anzeige, ohne Bewertung. */
enum class NetworkGeneration(val label: String, val technology: String) {
    Gsm("2G", "GSM"),
    Wcdma("3G", "UMTS"),
    Lte("4G", "LTE"),
    Nr("5G", "NR"),
    /**
     * Used when the generation cannot be determined; it is displayed as "?".
     */
    Unknown("?", "unbekannt"),
}
