/*
 * Holds the process-wide user preferences, created lazily on first access, and at startup launches
 * removal of old update APKs in the background.
 */
package com.welbeno.netz

import android.app.Application
import com.welbeno.netz.data.prefs.UserPreferences
import com.welbeno.netz.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NetzApp : Application() {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope; Default dispatcher keeps
     * cleanup off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val userPreferences: UserPreferences by lazy { UserPreferences(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        cleanupStaleUpdateApks()
    }

    private fun cleanupStaleUpdateApks() {
        appScope.launch {
            AppUpdater(applicationContext).cleanupOldApks()
        }
    }
}
