/*
 * Checks that ThemeMode.fromKey maps each mode's key back to that mode and falls back to System
 * for a null or unknown key.
 */
package com.welbeno.netz.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Test

class ThemeModeTest {
    @Test
    fun fromKeyGivesTheStoredModeAndSystemOtherwise() {
        assertEquals(listOf(ThemeMode.System, ThemeMode.Light, ThemeMode.Dark), ThemeMode.entries.map { ThemeMode.fromKey(it.key) })
        assertEquals(ThemeMode.System, ThemeMode.fromKey(null))
        assertEquals(ThemeMode.System, ThemeMode.fromKey("sepia"))
    }
}
