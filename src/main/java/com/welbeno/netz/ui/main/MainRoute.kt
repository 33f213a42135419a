package com.welbeno.netz.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welbeno.netz.R
import com.welbeno.netz.telephony.CellReadError
import com.welbeno.netz.telephony.CellSnapshot
import com.welbeno.netz.telephony.LinkQuality
import com.welbeno.netz.telephony.RadioBands
import com.welbeno.netz.telephony.SignalQuality
import com.welbeno.netz.telephony.headlineGuidance
import com.welbeno.netz.telephony.measuredQuality
import com.welbeno.netz.telephony.uplinkPowerNote
import com.welbeno.netz.ui.permission.PermissionGate

/** Ohne beide gibt Android keine Zellkennungen heraus (siehe [PermissionGate]). */
private val REQUIRED_PERMISSIONS = arrayOf(
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

/**
 * Der Hauptbildschirm: erst das Berechtigungs-Tor, dann Zellkarte, Richtung zum Mast,
 * Signal-Verlauf, Nachbarn und Speed-Check.
 */
@Composable
fun MainRoute(onOpenSettings: () -> Unit, viewModel: MainViewModel = viewModel()) {
    val activity = LocalContext.current as Activity
    val granted = {
        REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }
    var hasPermissions by remember { mutableStateOf(granted()) }
    var permanentlyDenied by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasPermissions = granted()
        // Abgelehnt und ohne Begründungs-Dialog: Android fragt nicht mehr nach.
        permanentlyDenied = !hasPermissions && result.any { (permission, ok) ->
            !ok && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }
    }
    // In den System-Einstellungen kann sich die Freigabe ändern, während die App im Hintergrund ist.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { hasPermissions = granted() }
    LaunchedEffect(hasPermissions) { viewModel.onPermissionsChanged(hasPermissions) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.main_topbar_title)) },
                actions = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, stringResource(R.string.main_settings_desc))
                    }
                },
            )
        },
    ) { padding ->
        if (!hasPermissions) {
            PermissionGate(
                permanentlyDenied = permanentlyDenied,
                onRequest = { launcher.launch(REQUIRED_PERMISSIONS) },
                onOpenSettings = {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.packageName, null),
                        ),
                    )
                },
                modifier = Modifier.padding(padding),
            )
            return@Scaffold
        }
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        val serving = (state as? CellUiState.Ready)?.snapshot?.serving
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            Card(Modifier.fillMaxWidth().padding(16.dp)) {
                Column(Modifier.padding(vertical = 16.dp)) {
                    when (val current = state) {
                        is CellUiState.Ready -> CellCard(current.snapshot)
                        else -> Hint("Funkzelle wird gelesen…")
                    }
                }
            }
            BearingSection(
                viewModel.bearingState,
                viewModel.deviceAzimuth,
                viewModel.taDistance,
                viewModel::downloadCellDb,
            )
            SignalHistorySection(viewModel.signalHistory)
            NeighborSection(viewModel.neighborState, serving?.let { measuredQuality(it.dbm, it.level) })
            SpeedSection(viewModel.speedState, viewModel::startSpeedTest, viewModel::cancelSpeedTest)
        }
    }
}

/** Inhalt der Zellkarte: Empfang in Worten, dann Betreiber, Kennungen und Messwerte. */
@Composable
private fun CellCard(snapshot: CellSnapshot) {
    val cell = snapshot.serving
    if (snapshot.error != null || cell == null) {
        Hint(
            when (snapshot.error ?: CellReadError.NoCell) {
                CellReadError.NoTelephony ->
                    "Dieses Gerät hat kein Mobilfunkmodul — hier gibt es keine Funkzelle zu messen."
                CellReadError.PermissionDenied ->
                    "Android gibt die Funkzelle nicht heraus: Telefonstatus oder Standort ist nicht freigegeben."
                CellReadError.NoCell ->
                    "Gerade ist keine Funkzelle zu sehen. Flugmodus an, keine SIM oder kein Netz in Reichweite?"
            },
        )
        return
    }
    val hasMeasurement = cell.dbm != null
    val quality = measuredQuality(cell.dbm, cell.level) ?: SignalQuality.None
    val guidance = headlineGuidance(quality, LinkQuality.of(cell.snrDb, cell.rsrqDb), hasMeasurement)
    Text(
        text = quality.label + (cell.dbm?.let { " · $it dBm" } ?: ""),
        color = qualityColor(quality),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(horizontal = 24.dp),
    )
    Hint(guidance.text, MaterialTheme.colorScheme.onSurface)
    guidance.detail?.let { Hint(it) }
    uplinkPowerNote(quality, hasMeasurement)?.let { Hint(it) }
    DataRow(name = "Netzbetreiber", value = snapshot.operatorName ?: snapshot.operatorNumeric)
    DataRow(name = "Netztyp", value = snapshot.dataNetworkType)
    DataRow(name = "Generation", value = "${cell.generation.label} (${cell.generation.technology})")
    DataRow(name = "MCC / MNC", value = if (cell.mcc != null) "${cell.mcc} / ${cell.mnc}" else null)
    DataRow(name = cell.areaCodeLabel, value = cell.areaCode?.toString())
    DataRow(name = cell.cellIdLabel, value = cell.cellId?.toString())
    cell.physicalIdLabel?.let { DataRow(name = it, value = cell.physicalId?.toString()) }
    DataRow(name = cell.arfcnLabel, value = cell.arfcn?.toString())
    if (cell.bands.isNotEmpty()) {
        DataRow(
            name = "Band",
            value = cell.bands.joinToString { RadioBands.nameWithFrequency(cell.generation, it) },
        )
    }
    cell.metrics.forEach { DataRow(name = it.label, value = it.value) }
}
