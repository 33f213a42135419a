package com.welbeno.netz.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val LightColors = lightColorScheme(
    primary = Color(0xFF006874),
    onPrimary = Color.White,
    secondary = WelbenoCyanBrand,
    background = Sand,
    onBackground = Ink,
    surface = Sand,
    onSurface = Ink,
    surfaceVariant = SandVariant,
    onSurfaceVariant = InkVariant,
)

private val DarkColors = darkColorScheme(
    primary = WelbenoCyanLight,
    onPrimary = Color(0xFF00363D),
    secondary = WelbenoCyanBrand,
    background = Slate,
    onBackground = SlateText,
    surface = Slate,
    onSurface = SlateText,
    surfaceVariant = SlateVariant,
    onSurfaceVariant = SlateTextVariant,
)

/**
 * Material-3-Theme der App. [ThemeMode.System] folgt dem Gerät; [dynamicColor] nimmt ab Android 12
 * die Farben des Systems statt der eigenen Palette.
 */
@Composable
fun WelbenoNetzTheme(
    themeMode: ThemeMode,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    val context = LocalContext.current
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
