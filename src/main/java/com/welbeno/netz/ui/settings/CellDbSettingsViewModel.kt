/*
 * Exposes the cell database manager's stored-database state, download progress and the
 * auto-download preference to the settings screen. Work runs in viewModelScope, so it is cancelled
 * when the view model is cleared, and the manager refreshes once on creation.
 */
package com.welbeno.netz.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.netzApp
import com.welbeno.netz.ui.UI_SUBSCRIPTION_GRACE_MILLIS
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** State for the cell database settings section: stored databases, downloads, auto-download and delete. */
class CellDbSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val manager = CellDbManager.get(application)
    private val userPreferences = application.netzApp.userPreferences

    val state: StateFlow<CellDbManager.State> = manager.state
    val downloadState: StateFlow<CellDbManager.Download> = manager.downloadState
    /**
     * Reads false until the preference emits, and keeps collecting for the grace period after the
     * last subscriber leaves.
     */
    val autoDownload: StateFlow<Boolean> = userPreferences.autoDownloadCountries
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), false)

    init {
        viewModelScope.launch { manager.refresh() }
    }

    fun setAutoDownload(enabled: Boolean) {
        viewModelScope.launch { userPreferences.setAutoDownloadCountries(enabled) }
    }

    /**
     * Returns at once and deletes in the background.
     */
    fun delete(mcc: Int) {
        viewModelScope.launch { manager.delete(mcc) }
    }
}
