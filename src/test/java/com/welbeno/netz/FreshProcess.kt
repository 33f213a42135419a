package com.welbeno.netz

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.ui.theme.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Robolectric keeps a process's singletons from one test to the next, where Android starts each
 * run afresh: the download manager, the view models' factory with its Application, and the
 * preferences' DataStore. Each test starts from them as a new install has them.
 */
class FreshProcess : ExternalResource() {
    public override fun before() {
        CellDbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val prefs = ApplicationProvider.getApplicationContext<NetzApp>().userPreferences
        runBlocking {
            prefs.setThemeMode(ThemeMode.System)
            prefs.setDynamicColor(false)
            prefs.setAutoDownloadCountries(false)
        }
    }
}
