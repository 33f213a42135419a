/*
 * Drives the real MainActivity under Robolectric and checks what the main screen shows for the
 * permission gate, the serving cell, the tower bearing and the speed check. FreshProcess is
 * ordered before the compose rule, so it wraps the activity's launch. Tests configure the
 * telephony and location shadows, grant permissions and resume the activity so the screen reads
 * the new state. Texts are found by substring and scrolled into view, and the test waits up to 15
 * s wherever the screen updates after background work.
 */
package com.welbeno.netz.ui.main

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.welbeno.netz.FreshProcess
import com.welbeno.netz.withServer
import com.welbeno.netz.MainActivity
import com.welbeno.netz.data.celldb.CellRadio
import com.welbeno.netz.speed.SpeedRating
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

/** The main screen as Android starts it: NetzApp, MainActivity, the navigation's `main`. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Order 0 makes this the outer rule, so it runs before the activity is created and after it is
     * torn down.
     */
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    private val app get() = activity.application

    /**
     * Polls for up to 15 s until some node contains the text; it is used where the screen changes
     * after background work, while shows() checks at once.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * performScrollTo brings the node into the scrolled column and fails if the node does not
     * exist.
     */
    private fun shows(vararg texts: String) = texts.forEach {
        compose.onNodeWithText(it, substring = true).performScrollTo().assertExists()
    }

    /**
     * Matches the whole text exactly, unlike the substring lookups above.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Granted in the system settings while the app was in the background, then back. */
    private fun grantAndResume() {
        // Stepping down to STARTED and back to RESUMED runs onResume again, as happens when the
        // user returns from system settings.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    /** An LTE cell of Germany's stub database (262-01, TAC 21010); CI unavailable for an unidentified one. */
    private fun lte(registered: Boolean, ci: Int, pci: Int, band: Int, rsrp: Int) = CellInfoLteBuilder.newBuilder()
        .setRegistered(registered)
        .setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setTac(21010).setCi(ci).setPci(pci)
                .setEarfcn(6300).setBands(intArrayOf(band)).build(),
        )
        .setCellSignalStrength(
            CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-9).setRssnr(15).setTimingAdvance(10).build(),
        )
        .build()

    /**
     * The registered cell has PCI 42 on band 20 at -80 dBm; there is one identified neighbour on
     * band 1, and one whose CI is Int.MAX_VALUE, the value Android reports when the identity is
     * unavailable.
     */
    private fun servingCellWithNeighbours() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkOperatorName("Netz DE")
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        telephony.setAllCellInfo(
            listOf(
                lte(registered = true, ci = 26_593_281, pci = 42, band = 20, rsrp = -80),
                lte(registered = false, ci = 26_593_282, pci = 43, band = 1, rsrp = -95),
                lte(registered = false, ci = Int.MAX_VALUE, pci = 7, band = 3, rsrp = -110),
            ),
        )
    }

    @Test
    fun gateAsksAndAfterAFinalDenialOpensTheAppsSystemSettings() {
        // A fresh launch has no permissions, so the gate is shown first.
        shows("Zwei Berechtigungen, dann geht es los")
        val packages = shadowOf(app.packageManager)
        fun askAndDeny() {
            click("Weiter")
            // Both permissions are requested in one call, with phone state first.
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(READ_PHONE_STATE, ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            // The way Android answers: the system dialog's result, both denied.
            val denied = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(2) { PackageManager.PERMISSION_DENIED })
            // Delivers the denial through the activity-result path that the permission request
            // listens on, using the request code of that call.
            compose.runOnUiThread {
                shadowOf(activity).internalCallDispatchActivityResult(
                    "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, denied,
                )
            }
        }
        // Android would still ask again: the gate stays at "Weiter".
        listOf(READ_PHONE_STATE, ACCESS_FINE_LOCATION).forEach { packages.setShouldShowRequestPermissionRationale(it, true) }
        // While rationale is still allowed for both permissions, a denial keeps the gate asking
        // and shows no settings button.
        askAndDeny()
        compose.onAllNodesWithText("Einstellungen öffnen").assertCountEquals(0)
        // A denial with rationale off is how Android signals that it will not ask again, so after
        // the second denial the gate switches to the settings button.
        packages.setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false)
        askAndDeny()
        click("Einstellungen öffnen")
        // The button opens this app's own details page in system settings.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${activity.packageName}",
            intent.action to intent.dataString,
        )

        // No cells are configured here, so granting leads straight to the empty-cell message.
        grantAndResume()
        waitForText("Gerade ist keine Funkzelle zu sehen")
    }

    @Test
    fun cardShowsTheServingCellWithTaDistanceHistoryAndNeighbours() {
        servingCellWithNeighbours()
        grantAndResume()
        // RSRP -80 is graded "Sehr gut", and RSSNR 15 with RSRQ -9 yields the clean headline; TA
        // 10 becomes the 781 m distance.
        waitForText("Sehr gut · -80 dBm")
        shows(
            "Guter Empfang, saubere Verbindung", "Netz DE", "4G (LTE)", "262 / 01", "21010", "26593281",
            "B20 (800 MHz)", "RSSNR", "≈ 781 m",
        )
        // Signal history, and the neighbours: one with, one without an identity.
        shows("Signal-Verlauf", "letzte 2 Minuten", "4G · B1 (2100 MHz)", "4G · B3 (1800 MHz)")
        // This text is shown for the neighbour whose CI is unavailable.
        shows("senden meist keine eindeutige Kennung")
    }

    @Test
    fun bearingOffersTheDatabaseThenShowsDistanceAndDirection() {
        servingCellWithNeighbours()
        // Enables GPS so that the simulated fix below can be delivered.
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        grantAndResume()
        // No tower data for MCC 262 is stored yet, so the screen offers the download together with
        // its size.
        waitForText("Für Deutschland sind noch keine Sendemast-Daten")
        shows("ca. 3,2 MB")

        // After the download the tower is known, but the device's own position is not, so the
        // screen waits for a fix.
        click("Sendemast-Daten laden")
        waitForText("Warte auf den eigenen Standort")
        // Hands a GPS fix with 8 m accuracy to the registered listeners.
        location.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.51
                longitude = 13.39
                accuracy = 8f
                time = System.currentTimeMillis()
            },
        )
        // The distance and direction to the serving cell's tower follow, with the tower's ± 1.5
        // km, the fix's source and accuracy, and the date of the data.
        waitForText("1,5 km")
        shows("NO · 42°", "± 1,5 km", "GPS · ± 8 m", "15.01.2026")
        // The identified neighbour's tower from the same database.
        shows("NO · 44° · 2,1 km")
    }

    @Test
    fun bearingSectionShowsEveryOtherState() {
        // Drives BearingSection directly with its own flows instead of the app's, so each state
        // can be set by hand; the download callback records the requested country code.
        val state = MutableStateFlow<BearingUiState>(BearingUiState.DbDownloading(262, 40, false))
        val azimuth = MutableStateFlow<Double?>(null)
        val downloads = mutableListOf<Int>()
        compose.runOnUiThread {
            activity.setContent {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    BearingSection(state, azimuth, MutableStateFlow(null), { downloads += it })
                }
            }
        }
        // The 40 in DbDownloading is shown as the download's percent.
        shows("Sendemast-Daten Deutschland werden geladen… 40 %")
        state.value = BearingUiState.DbError(262, "Server antwortet mit 500")
        shows("Laden für Deutschland fehlgeschlagen: Server antwortet mit 500")
        // Retry calls the download callback with the failed country's code, 262.
        click("Erneut versuchen")
        assertEquals(listOf(262), downloads)
        state.value = BearingUiState.NoCellIdentity
        shows("keine vollständige Kennung")
        // The cell count is grouped with dots in German style, so 1234567 reads 1.234.567.
        state.value = BearingUiState.TowerUnknown(262, "2026-01-15", 1_234_567)
        shows("fehlt in den Sendemast-Daten für Deutschland (Stand 15.01.2026, 1.234.567 Zellen)")
        // With sizeIsEstimate false the exact size is shown with no "ca." in front: 5,242,880
        // bytes is 5,0 MB, matched here as a whole node.
        state.value = BearingUiState.DbMissing(232, 5_242_880, sizeIsEstimate = false)
        shows("Für Österreich")
        compose.onNodeWithText("5,0 MB").assertExists()
        state.value = BearingUiState.Bearing(842.0, 90.0, 0, CellRadio.Gsm, false, null, false, "2026-01-15")
        azimuth.value = 95.0
        // An azimuth of 95° against a bearing of 90° is close enough to count as pointing at the
        // mast.
        shows("842 m", "O · 90°", "Du zeigst auf den Mast", "Netzwerk", "aus einer anderen")
        compose.onAllNodesWithText("±", substring = true).assertCountEquals(0)
    }

    @Test
    fun speedCheckRunsFromItsButtonToAResultAndCancels() {
        // Granting gets past the gate so the speed check button can be reached; no cells are
        // configured.
        grantAndResume()
        click("Speed-Check starten")
        waitForText("Nochmal messen")
        shows("MBit/s", "Antwortzeit (Ping)", "Gemessene Verbindung")
        // Which rating label appears depends on the measured speed, so any SpeedRating label is
        // accepted.
        assertTrue(SpeedRating.entries.any { compose.onAllNodesWithText(it.label).fetchSemanticsNodes().isNotEmpty() })

        // A slow server, so the download reports its percent and can be cancelled midway.
        withServer({ exchange ->
            val head = exchange.requestMethod == "HEAD"
            // The delayed HEAD keeps the ping phase on screen long enough for its text to be
            // found.
            if (head) Thread.sleep(100)
            // Announces 3,000,000 bytes, sent as 40 chunks of 75,000 bytes with 50 ms pauses,
            // about 2 s in all, so a percent shows before the end.
            exchange.sendResponseHeaders(200, if (head) -1 else 40 * 75_000L)
            exchange.responseBody.use { out ->
                if (!head) repeat(40) { out.write(ByteArray(75_000)); out.flush(); Thread.sleep(50) }
            }
        }) {
            click("Nochmal messen")
            waitForText("Antwortzeit wird gemessen")
            waitForText(" %")
            // Cancelling mid-download returns the screen to the start button.
            click("Abbrechen")
            shows("Speed-Check starten")
            // Waiting past the roughly 2 s the download would have taken shows that a cancelled
            // run never turns into a result.
            Thread.sleep(2_500)
            compose.waitForIdle()
            compose.onAllNodesWithText("Nochmal messen").assertCountEquals(0)
            shows("Speed-Check starten")
        }
    }
}
