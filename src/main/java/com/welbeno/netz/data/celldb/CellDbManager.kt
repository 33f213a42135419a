/*
 * Manages per-country cell tower databases stored in a folder under the app's files directory.
 * refresh opens the installed files and publishes them as State.Ready; download fetches the index,
 * streams the gzip package to a temp file while hashing it, unpacks it while hashing again, then
 * swaps the result in and reopens everything. refresh, download and delete run under one mutex,
 * while lookup, knownSize and close read the volatile fields without it. downloadState reports
 * progress and failures apart from the installed-country state. Instances come from the companion
 * get, one per process.
 */
package com.welbeno.netz.data.celldb

import android.content.Context
import com.welbeno.netz.net.PercentTracker
import com.welbeno.netz.net.networkErrorMessage
import com.welbeno.netz.net.openHttp
import com.welbeno.netz.net.requireOk
import com.welbeno.netz.net.toHex
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Verwaltet die auf das Gerät geladenen Sendemast-Datenbanken je Land. [refresh] öffnet die
 * bereits installierten Länder-Dateien, [download] lädt ein Land nach.
 *
 * Dateien werden vollständig geladen, entpackt und mit der im Index hinterlegten SHA-256-Summe
 * geprüft, erst dann eingesetzt.
 */
class CellDbManager private constructor(context: Context) {

    /**
     * Holding the application context rather than the caller's keeps this long-lived singleton
     * from holding onto a shorter-lived context.
     */
    private val appContext = context.applicationContext

    /** Länder-Datenbanken, wie sie auf der Platte liegen. */
    data class LoadedCountry(
        val mcc: Int,
        /** Stand der Datenbank. */
        val generated: String,
        val cellCount: Int,
        val sizeBytes: Long,
    ) {
        val name: String get() = MccCountries.displayName(mcc)
    }

    /**
     * Checking lasts until the first refresh finishes; Ready lists the countries in the order
     * openAll inserted them.
     */
    sealed interface State {
        data object Checking : State
        data class Ready(val countries: List<LoadedCountry>) : State {
            fun find(mcc: Int): LoadedCountry? = countries.firstOrNull { it.mcc == mcc }
        }
    }

    sealed interface Download {
        data object Idle : Download
        /**
         * percent is null right after a download starts, before the index is read. unpacking is
         * true with percent 100 once the gzip hash has matched.
         */
        data class Running(val mcc: Int, val percent: Int?, val unpacking: Boolean = false) : Download
        data class Failed(val mcc: Int, val message: String) : Download
    }

    private val _state = MutableStateFlow<State>(State.Checking)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _downloadState = MutableStateFlow<Download>(Download.Idle)
    val downloadState: StateFlow<Download> = _downloadState.asStateFlow()

    private val mutex = Mutex()
    private var initialized = false

    /**
     * The map is replaced whole, never mutated, so lookup can read it from any thread without the
     * mutex.
     */
    @Volatile private var databases: Map<Int, CellDb> = emptyMap()

    /**
     * Filled from the disk cache on the first refresh, or by the index of the latest download.
     * While it is null, knownSize returns null.
     */
    @Volatile private var cachedIndex: CellDbIndex? = null

    /** Öffnet alle bereits installierten Länder-Datenbanken. Idempotent. */
    suspend fun refresh() = withContext(Dispatchers.IO) { mutex.withLock {
        // Migration and the index cache read happen once per instance. openAll runs on every call,
        // so files added or removed since the last call are picked up.
        if (!initialized) {
            val dir = databaseDirectory()
            CellDbFiles.migrateLegacy(dir)
            readIndexCache()
            initialized = true
        }
        openAll()
    } }

    /**
     * Expects the mutex to be held. Example: files for 262 and 232 are on disk and the map holds
     * 262 and 208. Then 262 keeps its handle, 232 is opened, and 208 is closed by the loop below.
     */
    private fun openAll() {
        val dir = databaseDirectory()
        val opened = LinkedHashMap<Int, CellDb>()
        for (mcc in CellDbFiles.installedMccs(dir)) {
            val existing = databases[mcc]
            if (existing != null) { opened[mcc] = existing; continue }
            val db = CellDb.open(CellDbFiles.databaseFile(dir, mcc))
            if (db != null) {
                opened[mcc] = db
            } else {
                // Nicht lesbare Datei entfernen.
                CellDbFiles.databaseFile(dir, mcc).delete()
            }
        }
        // Nicht mehr vorhandene Datenbanken schließen.
        for ((mcc, db) in databases) if (mcc !in opened) db.close()
        databases = opened
        // sizeBytes is the current file length on disk, not the download size from the index.
        _state.value = State.Ready(opened.map { (mcc, db) ->
            LoadedCountry(mcc, db.generated, db.cellCount, CellDbFiles.databaseFile(dir, mcc).length())
        })
    }

    /** Der bekannte Standort des Funkturms — oder null, wenn sein Land nicht geladen ist. */
    fun lookup(key: CellKey): CellTower? = databases[key.mcc]?.lookup(key)

    /**
     * Bekannte Downloadgröße eines Landes laut Index. Null, solange der Index noch unbekannt ist.
     */
    fun knownSize(mcc: Int): Long? = cachedIndex?.find(mcc)?.sizeBytes

    /** Schließt alle SQLite-Handles. */
    fun close() {
        // Runs without the mutex, so it can overlap a running refresh or download.
        for (db in databases.values) db.close()
        databases = emptyMap()
    }

    // --- Download ------------------------------------------------------------

    suspend fun download(mcc: Int) = withContext(Dispatchers.IO) { mutex.withLock {
        // On any failure, both temp files are removed and Failed carries a readable message. On
        // success the state goes back to Idle.
        try {
            downloadInternal(mcc)
            _downloadState.value = Download.Idle
        } catch (t: Throwable) {
            cleanupTemp(mcc)
            _downloadState.value = Download.Failed(mcc, friendlyMessage(t))
        }
    } }

    private fun downloadInternal(mcc: Int) {
        _downloadState.value = Download.Running(mcc, percent = null)
        // The raw index text is written to the disk cache before it is parsed.
        val index = CellDbIndex.parse(readText(INDEX_URL).also { cacheIndex(it) })
        cachedIndex = index
        val country = index.find(mcc)
            ?: throw IllegalArgumentException(
                "Für ${MccCountries.displayName(mcc)} liegen auf dem Server keine Sendemast-Daten. " +
                    "Erfasst ist derzeit Europa."
            )

        val dir = databaseDirectory()
        // Das gepackte und das entpackte Paket liegen zugleich auf der Platte.
        val needed = country.sizeBytes + (country.sizeSqliteBytes ?: country.sizeBytes * 4)
        // needed adds the gzip size to the unpacked size, or to four times the gzip size when the
        // index gives no unpacked size. Example: 3 MB gzip with no unpacked size gives 3 + 12 = 15
        // MB.
        val free = dir.usableSpace
        // A usableSpace of 0 lies outside 1..<needed and does not block the download;
        // File.usableSpace also returns 0 when the space cannot be determined.
        if (free in 1..<needed) {
            throw IllegalStateException(
                "Zu wenig freier Speicher: gebraucht werden rund ${needed / (1024 * 1024)} MB."
            )
        }

        val tempGz = CellDbFiles.tempGz(dir, mcc)
        val tempDb = CellDbFiles.tempDb(dir, mcc)

        val gzHash = downloadToFile(country.fileUrl(BASE_URL), tempGz, mcc, country.sizeBytes)
        // The comparison ignores case, so the hex digits may be upper- or lower-case.
        if (!gzHash.equals(country.sha256, ignoreCase = true)) {
            throw IllegalStateException("Prüfsumme der geladenen Datenbank stimmt nicht — Download verworfen.")
        }

        _downloadState.value = Download.Running(mcc, percent = 100, unpacking = true)
        val dbHash = gunzip(tempGz, tempDb)
        // The gzip is removed before the unpacked check. If that check fails, cleanupTemp removes
        // tempDb.
        tempGz.delete()
        // The unpacked hash is checked only when the index supplies sha256Sqlite.
        country.sha256Sqlite?.let { expected ->
            if (!dbHash.equals(expected, ignoreCase = true)) {
                throw IllegalStateException("Prüfsumme der entpackten Datenbank stimmt nicht — Download verworfen.")
            }
        }

        // Erst den Handle auf die alte Datei schließen, dann ersetzen.
        databases[mcc]?.close()
        // Dropping the entry forces openAll to open the new file instead of reusing the stale
        // handle.
        databases = databases - mcc
        val target = CellDbFiles.databaseFile(dir, mcc)
        target.delete()
        // By this point the old target is already deleted. After a failed rename, openAll
        // therefore publishes a Ready list without this country.
        if (!tempDb.renameTo(target)) {
            openAll() // Zustand aus der Platte wiederherstellen
            throw IllegalStateException("Datenbank konnte nicht gespeichert werden.")
        }
        openAll()
        // Ein Paket, das sich nicht öffnen lässt, gilt als Fehler.
        if ((_state.value as? State.Ready)?.find(mcc) == null) {
            throw IllegalStateException("Die geladene Datei ist keine lesbare Sendemast-Datenbank.")
        }
    }

    /**
     * Uses the same close-then-remove order as the replace step in downloadInternal, then
     * republishes the list.
     */
    suspend fun delete(mcc: Int) = withContext(Dispatchers.IO) { mutex.withLock {
        databases[mcc]?.close()
        databases = databases - mcc
        CellDbFiles.databaseFile(databaseDirectory(), mcc).delete()
        openAll()
    } }

    private fun cacheIndex(json: String) {
        // A failure to write the cache is ignored and does not stop the download.
        runCatching { CellDbFiles.indexCache(databaseDirectory()).writeText(json) }
    }

    private fun readIndexCache() {
        // A set index comes from a download and is at least as fresh as the disk copy. Read or
        // parse errors leave the field null.
        if (cachedIndex != null) return
        cachedIndex = runCatching {
            val f = CellDbFiles.indexCache(databaseDirectory()).takeIf { it.isFile }
            f?.readText()?.let { CellDbIndex.parse(it) }
        }.getOrNull()
    }

    private fun readText(url: String): String {
        val conn = openHttp(url, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS)
        try {
            conn.requireOk()
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /** Lädt nach [target] herunter und liefert die SHA-256-Summe der Bytes, die wirklich ankamen. */
    private fun downloadToFile(url: String, target: File, mcc: Int, expectedSize: Long): String {
        val conn = openHttp(url, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS)
        try {
            conn.requireOk()
            // Ohne Content-Length gilt die Größe aus dem Index.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: expectedSize
            val progress = PercentTracker(total)
            val digest = MessageDigest.getInstance("SHA-256")
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    var n: Int
                    // read returns -1 only at end of stream, so a zero-byte read just loops again.
                    while (input.read(buffer).also { n = it } >= 0) {
                        out.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        written += n
                        // When update returns null, downloadState stays unchanged.
                        progress.update(written)?.let {
                            _downloadState.value = Download.Running(mcc, it)
                        }
                    }
                    out.flush()
                }
            }
            // The hash covers exactly the bytes written, so a truncated transfer fails the sha256
            // comparison in downloadInternal.
            return digest.digest().toHex()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns the SHA-256 of the unpacked bytes, which downloadInternal compares against
     * sha256Sqlite.
     */
    private fun gunzip(source: File, target: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        GZIPInputStream(source.inputStream().buffered()).use { input ->
            target.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var n: Int
                while (input.read(buffer).also { n = it } >= 0) {
                    out.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                }
                out.flush()
            }
        }
        return digest.digest().toHex()
    }

    private fun cleanupTemp(mcc: Int) {
        val dir = databaseDirectory()
        CellDbFiles.tempGz(dir, mcc).delete()
        CellDbFiles.tempDb(dir, mcc).delete()
    }

    /**
     * Recreates the folder on every call if it is missing.
     */
    private fun databaseDirectory(): File =
        File(appContext.filesDir, CellDbFiles.DIRECTORY).apply { if (!exists()) mkdirs() }

    /**
     * The "no data for this country" IllegalArgumentException is shown verbatim.
     * IllegalStateException messages and network errors go through networkErrorMessage with the
     * given fallback.
     */
    private fun friendlyMessage(t: Throwable): String = when (t) {
        is IllegalArgumentException -> t.localizedMessage ?: "Index nicht verwertbar."
        else -> t.networkErrorMessage("Download fehlgeschlagen.")
    }

    companion object {
        private const val CONNECT_TIMEOUT_MILLIS = 15_000
        private const val READ_TIMEOUT_MILLIS = 30_000

        /** Ungefähre Downloadgröße in Bytes. */
        const val APPROX_DOWNLOAD_BYTES = 3_400_000L

        const val BASE_URL = "https://celldb.example/apps/netz"
        const val INDEX_URL = "$BASE_URL/celldb-index.json"

        @Volatile private var instance: CellDbManager? = null
        /**
         * Double-checked locking. The volatile instance lets most calls skip synchronized, and the
         * second null check inside the lock ensures only one instance is ever built.
         */
        fun get(context: Context): CellDbManager =
            instance ?: synchronized(this) {
                instance ?: CellDbManager(context.applicationContext).also { instance = it }
            }
    }
}
