package com.welbeno.netz.data.celldb

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.welbeno.netz.FreshProcess
import com.welbeno.netz.netzApp
import com.welbeno.netz.ui.main.MainViewModel
import com.welbeno.netz.stubText
import com.welbeno.netz.withStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder

@RunWith(RobolectricTestRunner::class)
class CellDbManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dir get() = File(app.filesDir, CellDbFiles.DIRECTORY)

    @get:Rule
    val fresh = FreshProcess()

    private fun ready(manager: CellDbManager) = manager.state.value as CellDbManager.State.Ready

    @Test
    fun downloadInstallsResolvesAndDeleteRemoves() = runBlocking {
        val manager = CellDbManager.get(app)
        manager.refresh()
        manager.download(262)

        assertEquals(CellDbManager.Download.Idle, manager.downloadState.value)
        val germany = ready(manager).find(262)!!
        assertEquals(7, germany.cellCount)
        assertEquals("2026-01-15", germany.generated)
        assertTrue(manager.knownSize(262)!! > 0)
        val tower = manager.lookup(CellKey(CellRadio.Lte, 262, 1, 21010, 26593281))!!
        assertEquals(52.520008, tower.lat, 1e-6)
        assertEquals(1500, tower.rangeMeters)
        assertEquals(listOf("262.sqlite", "index.json"), dir.list()!!.sorted())

        manager.delete(262)
        assertTrue(ready(manager).countries.isEmpty())
        assertNull(manager.lookup(CellKey(CellRadio.Lte, 262, 1, 21010, 26593281)))
        assertFalse(File(dir, "262.sqlite").exists())
    }

    @Test
    fun autoDownloadLoadsTheNewCountryWhenSwitchedOn() {
        runBlocking { app.netzApp.userPreferences.setAutoDownloadCountries(true) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        val identity = CellIdentityLteBuilder.newBuilder().setMcc("232").setMnc("01").setTac(1100).setCi(33554433).build()
        shadowOf(app.getSystemService(TelephonyManager::class.java))
            .setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(identity).build()))

        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, AndroidViewModelFactory.getInstance(app))[MainViewModel::class.java]
        idleFor(500) // the preference reaches the view model
        viewModel.onPermissionsChanged(true)
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { viewModel.bearingState.collect {} }
        val manager = CellDbManager.get(app)
        val deadline = System.currentTimeMillis() + 15_000
        while (ready(manager).find(232) == null && System.currentTimeMillis() < deadline) idleFor(50)
        scope.cancel()
        store.clear()
        assertEquals(3, ready(manager).find(232)?.cellCount)
    }

    private fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Each failure ends in its message, with nothing installed and no temporary file left. */
    @Test
    fun failuresReportTheirMessageAndLeaveNoFiles() {
        val index = stubText(INDEX_PATH)
        fun tweaked(change: JSONObject.() -> Unit) =
            JSONObject(index).apply { getJSONArray("countries").getJSONObject(0).change() }.toString()
        fun failure(body: String, status: Int = 200, mcc: Int = 232): String = withStandIn(mapOf(INDEX_PATH to (status to body))) {
            fresh.before()
            val manager = CellDbManager.get(app)
            runBlocking { manager.refresh(); manager.download(mcc) }
            assertTrue(ready(manager).countries.isEmpty())
            assertFalse(dir.list()!!.any { it.endsWith(".part") || it.endsWith(".sqlite") })
            (manager.downloadState.value as CellDbManager.Download.Failed).message
        }

        val zeros = "0".repeat(64)
        assertEquals(
            "Prüfsumme der geladenen Datenbank stimmt nicht — Download verworfen.",
            failure(tweaked { put("sha256", zeros) }),
        )
        assertEquals(
            "Prüfsumme der entpackten Datenbank stimmt nicht — Download verworfen.",
            failure(tweaked { put("sha256Sqlite", zeros) }),
        )
        assertTrue(failure(index, mcc = 310).startsWith("Für MCC 310 liegen auf dem Server keine Sendemast-Daten."))
        assertTrue(failure(JSONObject(index).put("version", 2).toString()).startsWith("Index-Format 2 wird"))
        assertEquals("Server antwortet mit 500", failure("kaputt", status = 500))
    }

    @Test
    fun legacyFileMigratesOnceAndNeverOverwrites() {
        dir.mkdirs()
        val legacy = File(dir, "celldb-de.sqlite").apply { writeText("alt") }
        assertEquals(262, CellDbFiles.migrateLegacy(dir))
        assertEquals("alt", File(dir, "262.sqlite").readText())
        assertNull(CellDbFiles.migrateLegacy(dir))

        legacy.writeText("noch älter")
        assertNull(CellDbFiles.migrateLegacy(dir))
        assertFalse(legacy.exists())
        assertEquals("alt", File(dir, "262.sqlite").readText())
    }

    @Test
    fun indexDropsUnsafeOrImplausibleEntries() {
        val hash = "a".repeat(64)
        fun entry(mcc: Int = 262, file: String = "262.sqlite.gz", sha: String = hash, size: Long = 10) =
            """{"mcc":$mcc,"file":"$file","sha256":"$sha","sizeBytes":$size,"sha256Sqlite":"kurz","sizeSqliteBytes":0}"""
        val entries = listOf(
            entry(), entry(mcc = 0), entry(mcc = 1000), entry(file = "../262.gz"), entry(file = "a/b.gz"),
            entry(file = "a\\\\b.gz"), entry(file = ""), entry(sha = "abc"), entry(size = 0), "42",
        )
        val index = CellDbIndex.parse("""{"version":1,"countries":[${entries.joinToString(",")}]}""")
        assertEquals(listOf(CellDbCountry(262, "262.sqlite.gz", hash, null, 10, null)), index.countries)

        for (json in listOf("""{"version":1,"countries":[${entry(size = 0)}]}""", """{"version":1}""")) {
            try {
                CellDbIndex.parse(json)
                fail(json)
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun lookupPrefersTheKeysRadioAndFallsBackToAnyRadio() {
        val rows = mapOf(
            0 to CellRow(1.0, 2.0, 300, CellRadio.Gsm.code),
            null to CellRow(1.0, 2.0, 300, CellRadio.Gsm.code),
        )
        val asked = mutableListOf<Int?>()
        val source = CellRowSource { _, _, _, _, radio -> asked += radio; rows[radio] }

        val gsm = CellLookup.lookup(source, CellKey(CellRadio.Gsm, 262, 1, 2, 3))!!
        assertTrue(gsm.exactRadioMatch)
        val fallback = CellLookup.lookup(source, CellKey(CellRadio.Lte, 262, 1, 2, 3))!!
        assertEquals(CellRadio.Gsm to false, fallback.radio to fallback.exactRadioMatch)
        CellLookup.lookup(source, CellKey(null, 262, 1, 2, 3))
        assertEquals(listOf(0, 2, null, null), asked)
        assertNull(CellLookup.lookup({ _, _, _, _, _ -> null }, CellKey(CellRadio.Lte, 262, 1, 2, 3)))
    }

    private companion object {
        const val INDEX_PATH = "/apps/netz/celldb-index.json"
    }
}
