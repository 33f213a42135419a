/*
 * Wraps a read-only SQLite database of cell rows. open checks the file and reads generated and
 * cell_count from the meta table, and builds an instance only when both are present. lookup passes
 * this object as a CellRowSource to CellLookup, and firstMatch answers each exact-key query with
 * at most one row. All queries share one handle until close releases it.
 */
package com.welbeno.netz.data.celldb

import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import java.io.File

@Suppress("TooGenericExceptionCaught", "SwallowedException")
class CellDb private constructor(
    private val database: SQLiteDatabase,
    val generated: String,
    val cellCount: Int,
) : CellRowSource, Closeable {

    override fun close() {
        // Best-effort cleanup: a failed close must not bubble up to callers.
        runCatching { database.close() }
    }

    /**
     * First row for (MCC, MNC, area, cell); with [radio] the query is also
     * restricted to that radio type. Any query error yields null.
     */
    override fun firstMatch(mcc: Int, mnc: Int, area: Int, cell: Long, radio: Int?): CellRow? =
        runCatching {
            // The order of the bind arguments must match the placeholders in the chosen SQL: mcc,
            // mnc, area, cell, and radio only in the filtered query.
            val (sql, args) = if (radio == null) {
                SQL_WITHOUT_RADIO to arrayOf(mcc.toString(), mnc.toString(), area.toString(), cell.toString())
            } else {
                SQL_WITH_RADIO to arrayOf(
                    mcc.toString(), mnc.toString(), area.toString(), cell.toString(), radio.toString(),
                )
            }
            database.rawQuery(sql, args).use { row ->
                if (!row.moveToFirst()) {
                    null
                } else {
                    // Column indices 0 to 3 follow the SELECT list: lat, lon, range, radio.
                    CellRow(
                        row.getDouble(0),
                        row.getDouble(1),
                        row.getInt(2),
                        row.getInt(3),
                    )
                }
            }
        }.getOrNull()

    fun lookup(key: CellKey): CellTower? = CellLookup.lookup(this, key)

    companion object {
        // range is quoted because RANGE is an SQLite keyword.
        private const val SQL_WITH_RADIO =
            "SELECT lat, lon, \"range\", radio FROM cells " +
                "WHERE mcc = ? AND mnc = ? AND area = ? AND cell = ? AND radio = ? LIMIT 1"
        private const val SQL_WITHOUT_RADIO =
            "SELECT lat, lon, \"range\", radio FROM cells " +
                "WHERE mcc = ? AND mnc = ? AND area = ? AND cell = ? LIMIT 1"

        /**
         * Öffnet eine lokale DB schreibgeschützt; null wenn Datei fehlt, leer ist
         * oder `meta` nicht lesbar. Fehler späterer Abfragen werden in
         * `firstMatch()` geschluckt (Ergebnis null).
         */
        fun open(file: File): CellDb? {
            if (!file.isFile || file.length() == 0L) return null
            val database = runCatching {
                SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            }.getOrNull() ?: return null
            val generated = readMeta(database, "generated")
            // A non-numeric value such as "12k" becomes null through toIntOrNull, so the file is
            // rejected just as if the key were missing.
            val cellCount = readMeta(database, "cell_count")?.toIntOrNull()
            if (generated == null || cellCount == null) {
                // The handle is already open, so it is closed before returning null, because the
                // caller gets no object to close it with.
                runCatching { database.close() }
                return null
            }
            return CellDb(database, generated, cellCount)
        }

        private fun readMeta(database: SQLiteDatabase, key: String): String? =
            runCatching {
                // A missing key leaves the cursor empty and yields null; a missing meta table
                // throws, and runCatching also turns that into null.
                database.rawQuery("SELECT value FROM meta WHERE key = ? LIMIT 1", arrayOf(key)).use { row ->
                    if (row.moveToFirst()) row.getString(0) else null
                }
            }.getOrNull()
    }
}
