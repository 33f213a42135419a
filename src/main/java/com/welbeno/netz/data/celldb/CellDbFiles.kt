package com.welbeno.netz.data.celldb

import java.io.File

/**
 * Eine Datei pro Land (`<mcc>.sqlite`). Die Einzel-DB älterer Versionen
 * migriert [migrateLegacy] ohne erneuten Download.
 */
object CellDbFiles {

    /** Name des Unterordners */
    const val DIRECTORY = "celldb"

    /** Dateiname und MCC der früheren Einzel-DB */
    private const val LEGACY_NAME = "celldb-de.sqlite"
    private const val LEGACY_MCC = 262

    /**
     * Matches only one to three digits plus ".sqlite". For example, "262.sqlite" gives 262, while
     * "262.sqlite.part" and "index.json" never match.
     */
    private val FILE_PATTERN = Regex("""^(\d{1,3})\.sqlite$""")

    fun fileName(mcc: Int): String = "$mcc.sqlite"

    fun databaseFile(directory: File, mcc: Int): File = File(directory, fileName(mcc))

    /** Teil-Datei des komprimierten Downloads. */
    fun tempGz(directory: File, mcc: Int): File = File(directory, "$mcc.sqlite.gz.part")

    fun tempDb(directory: File, mcc: Int): File = File(directory, "$mcc.sqlite.part")

    /** Cache des `index.json`. */
    fun indexCache(directory: File): File = File(directory, "index.json")

    /** Alle installierten Länder, aufsteigend (leere Dateien zählen nicht). */
    fun installedMccs(directory: File): List<Int> =
        directory.listFiles().orEmpty()
            .mapNotNull { file ->
                val mcc = FILE_PATTERN.find(file.name)?.groupValues?.get(1)?.toIntOrNull()
                    ?: return@mapNotNull null
                // A matching name with zero length is skipped.
                mcc.takeIf { file.isFile && file.length() > 0 }
            }
            .sorted()

    /**
     * Benennt die Einzel-DB älterer Versionen in die Datei für MCC 262 um,
     * idempotent. Liefert die neue MCC oder null.
     */
    fun migrateLegacy(directory: File): Int? {
        val legacy = File(directory, LEGACY_NAME)
        if (!legacy.isFile) return null
        val target = databaseFile(directory, LEGACY_MCC)
        // An existing target always wins. The delete result is ignored, so a leftover legacy file
        // is handled again on the next call.
        if (target.exists()) {
            // Beide da: die vorhandene 262.sqlite bleibt, die alte Datei wird gelöscht.
            legacy.delete()
            return null
        }
        // If the rename fails, the legacy file stays where it is and a later call retries.
        return if (legacy.renameTo(target)) LEGACY_MCC else null
    }
}
