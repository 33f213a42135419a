/*
 * Binds the stored theme mode and dynamic-color flag to the Compose theme and hands both to the
 * navigation host, along with setters. Each setter launches a preference write in lifecycleScope.
 * The saved value then returns through the collected flows and recomposes the theme, so the UI
 * never changes this state directly.
 */
package com.welbeno.netz

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.welbeno.netz.ui.NetzNavHost
import com.welbeno.netz.ui.theme.ThemeMode
import com.welbeno.netz.ui.theme.WelbenoNetzTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Shared instance held by the application object, so every activity reads and writes the
        // same preferences.
        val prefs = netzApp.userPreferences

        setContent {
            // Until the first emission arrives, the first frames render with the System theme and
            // no dynamic color.
            val themeMode by prefs.themeMode.collectAsStateWithLifecycle(initialValue = ThemeMode.System)
            val dynamicColor by prefs.dynamicColor.collectAsStateWithLifecycle(initialValue = false)

            WelbenoNetzTheme(themeMode = themeMode, dynamicColor = dynamicColor) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Keyed remember reuses one lambda across recompositions instead of handing
                    // NetzNavHost a new one each time.
                    val onThemeChange: (ThemeMode) -> Unit = remember(this@MainActivity, prefs) {
                        { mode -> lifecycleScope.launch { prefs.setThemeMode(mode) } }
                    }
                    val onDynamicColorChange: (Boolean) -> Unit = remember(this@MainActivity, prefs) {
                        { enabled -> lifecycleScope.launch { prefs.setDynamicColor(enabled) } }
                    }
                    NetzNavHost(
                        themeMode = themeMode,
                        onThemeSelected = onThemeChange,
                        dynamicColorEnabled = dynamicColor,
                        onDynamicColorChanged = onDynamicColorChange,
                    )
                }
            }
        }
    }
}
