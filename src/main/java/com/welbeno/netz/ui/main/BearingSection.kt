package com.welbeno.netz.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welbeno.netz.geo.GeoMath
import com.welbeno.netz.telephony.TaDistance
import com.welbeno.netz.ui.settings.CellDbDownloadProgress
import com.welbeno.netz.ui.theme.signalExcellent
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.StateFlow

/**
 * Richtung und Entfernung zum Mast der bevorzugten Zelle aus der Offline-Datenbank, dazu die
 * Strecke aus der Funklaufzeit. [onDownload] lädt die Datenbank eines Landes (MCC).
 */
@Composable
fun BearingSection(
    bearingState: StateFlow<BearingUiState>,
    azimuthState: StateFlow<Double?>,
    taState: StateFlow<TaDistance?>,
    onDownload: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val bearing by bearingState.collectAsStateWithLifecycle()
    val azimuth by azimuthState.collectAsStateWithLifecycle()
    val ta by taState.collectAsStateWithLifecycle()

    Column(modifier = modifier) {
        SectionTitle("Richtung zum Mast")
        when (val s = bearing) {
            BearingUiState.Loading -> Hint("Sendemast-Daten werden geprüft…")
            is BearingUiState.DbMissing -> {
                Hint(
                    "Für ${s.countryName} sind noch keine Sendemast-Daten auf dem Gerät. Einmal " +
                        "geladen, findet die App den Mast auch ohne Netz.",
                )
                DataRow(
                    name = "Download",
                    value = (if (s.sizeIsEstimate) "ca. " else "") + formatMegabytes(s.sizeBytes),
                )
                Button(onClick = { onDownload(s.mcc) }, modifier = Modifier.padding(horizontal = 24.dp)) {
                    Text("Sendemast-Daten laden")
                }
            }
            is BearingUiState.DbDownloading ->
                CellDbDownloadProgress(s.percent, s.unpacking, countryName = s.countryName)
            is BearingUiState.DbError -> {
                Hint("Laden für ${s.countryName} fehlgeschlagen: ${s.message}", MaterialTheme.colorScheme.error)
                TextButton(onClick = { onDownload(s.mcc) }, modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text("Erneut versuchen")
                }
            }
            BearingUiState.NoCellIdentity -> Hint(
                "Die Funkzelle meldet keine vollständige Kennung — ohne sie lässt sich ihr Mast " +
                    "nicht nachschlagen.",
            )
            is BearingUiState.TowerUnknown -> Hint(
                "Dieser Mast fehlt in den Sendemast-Daten für ${s.countryName} (Stand " +
                    "${formatGermanDate(s.generated)}, ${formatCount(s.cellCount)} Zellen).",
            )
            BearingUiState.AwaitingFix -> Hint("Warte auf den eigenen Standort…")
            is BearingUiState.Bearing -> BearingContent(s, azimuth)
        }
        ta?.let { DataRow(name = "Entfernung laut Funklaufzeit", value = formatTaDistance(it), note = formatTaAccuracy(it)) }
    }
}

@Composable
private fun BearingContent(s: BearingUiState.Bearing, azimuth: Double?) {
    val aligned = azimuth != null && GeoMath.isAligned(s.bearingDegrees, azimuth)
    Row(modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Filled.Navigation,
            contentDescription = if (aligned) "Pfeil zeigt zum Mast" else "Pfeil Richtung Mast",
            tint = if (aligned) signalExcellent else MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(56.dp).rotate(GeoMath.arrowRotation(s.bearingDegrees, azimuth)),
        )
        Spacer(Modifier.width(16.dp))
        Column {
            Text(
                text = GeoMath.formatDistance(s.distanceMeters),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(text = formatBearing(s.bearingDegrees), style = MaterialTheme.typography.titleMedium)
            if (aligned) Text(text = "Du zeigst auf den Mast", color = signalExcellent)
        }
    }
    GeoMath.formatRange(s.towerRangeMeters)?.let { DataRow(name = "Genauigkeit der Mast-Position", value = it) }
    DataRow(
        name = "Dein Standort",
        value = listOfNotNull(
            if (s.fromGps) "GPS" else "Netzwerk",
            s.positionAccuracyMeters?.let { "± ${it.roundToInt()} m" },
        ).joinToString(" · "),
    )
    DataRow(
        name = "Eintrag",
        value = s.towerRadio?.label ?: "?",
        note = if (s.exactRadioMatch) null else "Kein Eintrag für diese Funktechnik — der Mast stammt aus einer anderen.",
    )
    DataRow(name = "Stand der Daten", value = formatGermanDate(s.generated))
}

/** Erläuternder Absatz in einem Abschnitt oder in der Zellkarte. */
@Composable
internal fun Hint(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
    )
}
