/*
 * Opens settings through MainActivity's settings button and checks each setting end to end: the
 * theme choice, saved to userPreferences and seen in the painted pixels; each update-check result
 * and the APK handed to the installer; the legal texts from assets; the donation row; and the
 * stored cell databases. Started activities are read from the application's shadow and polled for
 * up to 15 s. Native graphics mode is what lets drawing the decor view yield real pixel colours.
 */
package com.welbeno.netz.ui.settings

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welbeno.netz.FreshProcess
import com.welbeno.netz.MainActivity
import com.welbeno.netz.R
import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.netzApp
import com.welbeno.netz.ui.legal.LegalDetailScreen
import com.welbeno.netz.ui.legal.LegalDoc
import com.welbeno.netz.ui.main.formatMegabytes
import com.welbeno.netz.ui.theme.ThemeMode
import com.welbeno.netz.withStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Settings as the app reaches it: MainActivity, the settings button, the navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    /**
     * Outer rule, so it wraps the activity's launch and teardown.
     */
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val activity get() = composeRule.activity
    private val prefs get() = activity.netzApp.userPreferences

    private fun openSettings() {
        composeRule.onNodeWithContentDescription(activity.getString(R.string.main_settings_desc)).performClick()
        // Seeing the "Einstellungen" title confirms that navigation reached settings.
        composeRule.onNodeWithText("Einstellungen").assertExists()
    }

    private fun waitForText(text: String, substring: Boolean = false) = composeRule.waitUntil(15_000) {
        composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // Polls until an activity has been started and keeps it; each nextStartedActivity call
        // takes one queued intent, so a given intent is returned only once.
        composeRule.waitUntil(15_000) { shadowOf(activity.application).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /** The colour the screen is painted with, left of the rows. */
    private fun backgroundPixel(): Int {
        // Waits for idle first, so the last change is composed before the view is drawn.
        composeRule.waitForIdle()
        var pixel = 0
        composeRule.runOnUiThread {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Four pixels in at mid height is the background to the left of the rows.
            pixel = bitmap.getPixel(4, view.height / 2)
        }
        return pixel
    }

    @Test
    fun themeChoiceAndDynamicColourPersistAndApply() {
        openSettings()
        click("Theme")
        composeRule.onNodeWithText("Dunkel").performClick()
        waitForText("Aktuell: Dunkel")
        assertEquals(ThemeMode.Dark, runBlocking { prefs.themeMode.first() })
        // The dark theme paints the background 0xFF0F172A; any other colour after the switch shows
        // that dynamic colours replaced that scheme.
        assertEquals(0xFF0F172A.toInt(), backgroundPixel())

        click("Dynamische Farben")
        // The switch is saved asynchronously, so the test polls the stored flag for up to 5 s.
        composeRule.waitUntil(5_000) { runBlocking { prefs.dynamicColor.first() } }
        assertNotEquals(0xFF0F172A.toInt(), backgroundPixel())
    }

    @Test
    fun updateCheckShowsEachResultAndHandsTheApkToTheInstaller() {
        openSettings()
        click("Auf Updates prüfen")
        waitForText("Version 2.0.0 verfügbar")
        composeRule.onNodeWithText("Stand-in-Update für Tests.").assertExists()

        // Without permission to install from unknown sources, the button sends the user to that
        // settings page instead of installing.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        click("Herunterladen & installieren")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // With permission, the APK is saved under cache/updates and handed to the installer as a
        // content URI with read permission granted.
        click("Herunterladen & installieren")
        val install = nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.welbeno.netz.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Exactly one APK is left in the cache directory.
        assertTrue(File(activity.cacheDir, "updates").list()!!.single().endsWith(".apk"))

        val latest = "/apps/netz/latest.json"
        // Each answer to latest.json maps to the text it must produce: the same versionCode, an
        // update that needs API 99, and a server error.
        for ((answer, shown) in listOf(
            (200 to """{"versionCode":1}""") to "Die App ist aktuell.",
            (200 to """{"versionCode":3,"versionName":"3.0","apkUrl":"x","minSdk":99}""") to "Version 3.0 braucht Android-API 99",
            (500 to "kaputt") to "Fehler: Server antwortet mit 500",
        )) {
            withStandIn(mapOf(latest to answer)) {
                click("Auf Updates prüfen")
                waitForText(shown, substring = true)
            }
        }
    }

    @Test
    fun eachLegalDocumentOpensWithItsText() {
        openSettings()
        click("Rechtliches & Lizenzen")
        for (doc in LegalDoc.entries) {
            composeRule.onNodeWithText(doc.title).performClick()
            // The expected text is read from the same asset file, so the screen must show the
            // whole file as one text node.
            val text = activity.assets.open(doc.fileName).bufferedReader().readText()
            composeRule.onNodeWithText(text).assertExists()
            // Back returns to the list, so the next title can be clicked.
            composeRule.onNodeWithContentDescription("Zurück").performClick()
        }
        // An unknown document name shows a not-found message instead of failing.
        composeRule.runOnUiThread { activity.setContent { LegalDetailScreen(docName = "Gibtsnicht", onBack = {}) } }
        composeRule.onNodeWithText("Dieses Dokument gibt es nicht.").assertExists()
    }

    @Test
    fun donationRowOpensPaypal() {
        openSettings()
        click("❤ Spende via PayPal")
        // The row opens its donation link with ACTION_VIEW.
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW to "https://paypal.me/ExampleDonations", intent.action to intent.dataString)
    }

    @Test
    fun storedDatabasesListDeleteAndAutoDownloadSwitch() {
        val manager = CellDbManager.get(activity)
        // Downloads country 262 before settings open, so the list shows it with its cell count,
        // size and date.
        runBlocking { manager.download(262) }
        val size = (manager.state.value as CellDbManager.State.Ready).find(262)!!.sizeBytes
        openSettings()
        waitForText("Deutschland")
        // The size is formatted with the same formatMegabytes the screen uses, so the test does
        // not depend on the exact byte count.
        composeRule.onNodeWithText("7 Zellen · ${formatMegabytes(size)} · Stand 15.01.2026").assertExists()

        click("Löschen")
        waitForText("Noch keine Sendemast-Daten geladen", substring = true)
        // Deleting removes the stored file celldb/262.sqlite as well as the row.
        assertFalse(File(activity.filesDir, "celldb/262.sqlite").exists())

        click("Neue Länder automatisch laden")
        // The switch is saved asynchronously, so the test polls the flag for up to 5 s.
        composeRule.waitUntil(5_000) { runBlocking { prefs.autoDownloadCountries.first() } }
    }
}
