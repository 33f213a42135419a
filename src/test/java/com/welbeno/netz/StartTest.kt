package com.welbeno.netz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welbeno.netz.ui.theme.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Android starts NetzApp, then MainActivity, which shows the main screen in the saved theme. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0)
    val fresh = FreshProcess()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsMainScreenInSavedTheme() {
        val app = ApplicationProvider.getApplicationContext<NetzApp>()
        runBlocking { app.userPreferences.setThemeMode(ThemeMode.Dark) }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.main_topbar_title)).assertExists()
            compose.onNodeWithContentDescription(app.getString(R.string.main_settings_desc)).assertExists()

            var corner = 0
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                corner = bitmap.getPixel(root.width / 2, root.height - 5)
            }
            // The dark scheme's background is a deep slate; the light one is sand.
            val brightness = Color.red(corner) + Color.green(corner) + Color.blue(corner)
            assertTrue("background %08x is not dark".format(corner), brightness < 3 * 80)
        }
    }
}
