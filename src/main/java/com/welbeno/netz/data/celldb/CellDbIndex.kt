package com.welbeno.netz.data.celldb

import org.json.JSONObject

/** `index.json`: alle zum Download verfügbaren Länder. */
data class CellDbIndex(
    val version: Int,
    val countries: List<CellDbCountry>,
) {
    /** Eintrag für [mcc], falls vorhanden. */
    fun find(mcc: Int): CellDbCountry? = countries.firstOrNull { it.mcc == mcc }

    companion object {
        /** Index-Format-Version, die diese App-Version versteht. */
        const val SUPPORTED_VERSION = 1

        /**
         * Parst den `index.json`-Text und verwirft Einträge, die nicht sicher
         * nutzbar sind (Pfad-Traversal in `file`, unplausible Hashes/Größen).
         * Nur ein ungültiges Fundament (kein JSON, falsche Version, keine
         * Länderliste, kein verwertbares Land) ist fatal.
         */
        fun parse(json: String): CellDbIndex {
            // Malformed JSON or a missing version throws JSONException here, not
            // IllegalArgumentException.
            val root = JSONObject(json)
            val version = root.getInt("version")
            // The version is checked before any entry is read, so a newer format fails as a whole
            // instead of losing entries one by one.
            require(version == SUPPORTED_VERSION) {
                "Index-Format $version wird von dieser App-Version nicht unterstützt (erwartet: $SUPPORTED_VERSION). Bitte App aktualisieren."
            }
            val array = root.optJSONArray("countries")
                ?: throw IllegalArgumentException("Index enthält keine Länderliste.")
            // Non-object entries and invalid countries are dropped silently. Only an empty result
            // is fatal.
            val countries = (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.toCountryOrNull() }
            require(countries.isNotEmpty()) { "Index enthält kein verwertbares Land." }
            return CellDbIndex(version, countries)
        }

        /** Gültiger MCC-Bereich. */
        private const val MCC_MIN = 1
        private const val MCC_MAX = 999

        private fun JSONObject.toCountryOrNull(): CellDbCountry? {
            // A missing mcc defaults to 0, which lies outside 1..999, so the entry is dropped.
            val mcc = optInt("mcc", 0)
            if (mcc !in MCC_MIN..MCC_MAX) return null
            val file = optString("file", "")
            // Der Dateiname wird später Teil eines Pfads — nur ein einzelnes,
            // harmloses Segment erlauben (kein "/", "\" oder ".." → kein
            // Pfad-Traversal).
            if (file.isBlank() || file.contains('/') || file.contains('\\') || file.contains("..")) return null
            val sha256 = optString("sha256", "")
            // Only the length is checked here: 64 hex characters encode 32 bytes.
            if (sha256.length != SHA256_HEX_LENGTH) return null
            val sizeBytes = optLong("sizeBytes", 0L)
            if (sizeBytes <= 0L) return null
            // Optionale Angaben zur entpackten DB: nur übernehmen, wenn plausibel.
            val sha256Sqlite = optString("sha256Sqlite", "").takeIf { it.length == SHA256_HEX_LENGTH }
            val sizeSqliteBytes = optLong("sizeSqliteBytes", 0L).takeIf { it > 0 }
            return CellDbCountry(mcc, file, sha256, sha256Sqlite, sizeBytes, sizeSqliteBytes)
        }

        private const val SHA256_HEX_LENGTH = 64
    }
}
