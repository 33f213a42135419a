/*
 * Persists three user settings (theme mode, dynamic color and automatic country downloads) in one
 * Preferences DataStore. Each setting is exposed as a Flow that reads its stored value or falls
 * back to a default. Each setter writes a single key through edit, which suspends until the change
 * is stored, after which the matching Flow emits the new value.
 */
package com.welbeno.netz.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welbeno.netz.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every Context reaches the same store named netz_prefs, since DataStore
 * allows only one active instance per file in a process.
 */
private val Context.netzDataStore: DataStore<Preferences> by preferencesDataStore(name = "netz_prefs")

class UserPreferences(private val context: Context) {

    private object Keys {
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
        val AUTO_DOWNLOAD_COUNTRIES = booleanPreferencesKey("auto_download_countries")
    }

    // Each Flow maps the whole store, so it emits again whenever any key changes, not only its
    // own. An unset theme passes null to fromKey.
    val themeMode: Flow<ThemeMode> = context.netzDataStore.data.map { prefs ->
        ThemeMode.fromKey(prefs[Keys.THEME_MODE])
    }

    // Reads as false until setDynamicColor has been called once.
    val dynamicColor: Flow<Boolean> = context.netzDataStore.data.map { prefs ->
        prefs[Keys.DYNAMIC_COLOR] ?: false
    }

    val autoDownloadCountries: Flow<Boolean> = context.netzDataStore.data.map { prefs ->
        prefs[Keys.AUTO_DOWNLOAD_COUNTRIES] ?: false
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        context.netzDataStore.edit { prefs -> prefs[Keys.THEME_MODE] = mode.key }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        context.netzDataStore.edit { prefs -> prefs[Keys.DYNAMIC_COLOR] = enabled }
    }

    suspend fun setAutoDownloadCountries(enabled: Boolean) {
        context.netzDataStore.edit { prefs -> prefs[Keys.AUTO_DOWNLOAD_COUNTRIES] = enabled }
    }
}
