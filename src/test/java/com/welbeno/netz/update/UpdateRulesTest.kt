/*
 * Tests the update logic below the UI under Robolectric. UpdateChecker compares the served
 * latest.json with the running app and fills in defaults for optional fields, and AppUpdater
 * checks a downloaded APK's checksum and clears old APKs from cache/updates. The served answer is
 * set per call through withStandIn.
 */
package com.welbeno.netz.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welbeno.netz.withStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The running app is versionCode 1 on API 35. */
    @Test
    fun checkComparesVersionCodesAndDefaultsOptionalFields() {
        // Serves the given JSON as latest.json for a single check and returns its Result.
        fun check(json: String) = withStandIn(mapOf("/apps/netz/latest.json" to (200 to json))) {
            runBlocking { UpdateChecker(app).check() }
        }
        // Missing texts become empty strings, and missing sha256 and minSdk become null; a blank
        // sha256 and a minSdk of 0 are treated as absent too.
        val bare = UpdateChecker.UpdateInfo(2, "2.0", "u", "", "", null, null)
        assertEquals(UpdateChecker.Result.UpToDate, check("""{"versionCode":1}"""))
        assertEquals(UpdateChecker.Result.Available(bare), check("""{"versionCode":2,"versionName":"2.0","apkUrl":"u"}"""))
        assertEquals(
            UpdateChecker.Result.Available(bare),
            check("""{"versionCode":2,"versionName":"2.0","apkUrl":"u","sha256":" ","minSdk":0}"""),
        )
        // A minSdk equal to the device's API 35 is still Available, while 36 is Incompatible and
        // carries the required level.
        assertEquals(
            UpdateChecker.Result.Available(bare.copy(minSdk = 35)),
            check("""{"versionCode":2,"versionName":"2.0","apkUrl":"u","minSdk":35}"""),
        )
        assertEquals(
            UpdateChecker.Result.Incompatible(bare.copy(minSdk = 36), 36),
            check("""{"versionCode":2,"versionName":"2.0","apkUrl":"u","minSdk":36}"""),
        )
        // apkUrl is required, so a document without it gives an Error.
        assertTrue(check("""{"versionCode":2,"versionName":"2.0"}""") is UpdateChecker.Result.Error)
        assertEquals("1.0", UpdateChecker(app).currentVersionName)
    }

    @Test
    fun wrongChecksumDiscardsTheApkAndInstallsNothing() {
        // The given sha256 does not match the served APK, so the download is discarded, the cache
        // directory is left empty and no installer is started.
        val info = UpdateChecker.UpdateInfo(2, "2.0.0", "https://updates.example/apps/netz/Netz-v2.0.0.apk", "", "", "0".repeat(64), null)
        val result = runBlocking { AppUpdater(app).downloadAndInstall(info) }
        assertEquals("Prüfsumme der APK stimmt nicht — Download verworfen.", result.exceptionOrNull()?.message)
        assertTrue(File(app.cacheDir, "updates").list()!!.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun cleanupRemovesEarlierApks() {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        File(dir, "netz-2.apk").writeText("alt")
        // Any APK already in cache/updates is deleted.
        AppUpdater(app).cleanupOldApks()
        assertTrue(dir.list()!!.isEmpty())
    }
}
