package com.welbeno.netz.data.celldb

/**
 * Ein Eintrag des `index.json`.
 */
data class CellDbCountry(
    val mcc: Int,
    val file: String,
    val sha256: String,
    val sha256Sqlite: String?,
    val sizeBytes: Long,
    val sizeSqliteBytes: Long?,
) {
    /** Vollständige Download-URL für dieses Land (`<baseUrl>/<file>`). */
    fun fileUrl(baseUrl: String): String = baseUrl.trimEnd('/') + "/" + file
}
