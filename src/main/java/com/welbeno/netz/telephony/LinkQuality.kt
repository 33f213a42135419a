package com.welbeno.netz.telephony

/** Wie sauber die Verbindung selbst ist — unabhängig von der reinen Signalstärke. */
internal enum class LinkQuality(val reason: String?) {
    /** Sauber — kein spürbares Rauschen, alles, was ankommt, ist dein Signal. */
    Clean(null),

    /**
     * Leicht gestört — spürbares Grundrauschen oder Funkverkehr aus anderen
     * Masten; im Alltag der Normalfall.
     */
    SlightlyDisturbed(
        reason = "Neben dem Signal deines Masts liegt spürbar Rauschen oder " +
            "Funkverkehr anderer Masten — im Alltag der Normalfall.",
    ),

    /** Deutlich gestört — Rauschen und fremder Funkverkehr überlagern dein Signal. */
    Disturbed(
        reason = "Das Signal deines Masts wird von Rauschen und dem Funkverkehr " +
            "anderer Masten überlagert.",
    ),
    ;

    companion object {
        /**
         * SNR zuerst, RSRQ nur, wo es kein plausibles SNR gibt. null, wenn
         * keiner der beiden Werte plausibel ist.
         */
        fun of(snrDb: Int?, rsrqDb: Int?): LinkQuality? {
            // A plausible SNR decides alone, whatever RSRQ says. Example: SNR 50 is out of range,
            // so RSRQ -12 decides and gives SlightlyDisturbed.
            plausibleSnrDb(snrDb)?.let { snr -> return fromSnr(snr) }
            return plausibleRsrqDb(rsrqDb)?.let { rsrq -> fromRsrq(rsrq) }
        }

        /**
         * Lower bounds are inclusive: SNR 13 is Clean, 0 is SlightlyDisturbed, -1 is Disturbed.
         */
        private fun fromSnr(snrDb: Int): LinkQuality = when {
            snrDb >= CLEAN_MIN_SNR_DB -> Clean
            snrDb >= DISTURBED_BELOW_SNR_DB -> SlightlyDisturbed
            else -> Disturbed
        }

        /**
         * RSRQ -10 is Clean, -15 is still SlightlyDisturbed, -16 is Disturbed.
         */
        private fun fromRsrq(rsrqDb: Int): LinkQuality = when {
            rsrqDb >= CLEAN_MIN_RSRQ_DB -> Clean
            rsrqDb >= DISTURBED_BELOW_RSRQ_DB -> SlightlyDisturbed
            else -> Disturbed
        }
    }
}
