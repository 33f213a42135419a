/*
 * Renders the speed check section from a StateFlow of SpeedUiState and shows one block per state:
 * an idle explanation with a start button, a progress view with cancel, the result with rating and
 * details, or an error with retry. The same onStart callback drives start, "Nochmal messen" and
 * "Erneut versuchen", so all three restart one measurement. Cancel is offered only while pinging
 * or downloading. Nothing here starts a run on its own; a measurement begins only when the user
 * taps and onStart is called, and the owner of the flow then advances the state.
 */
package com.welbeno.netz.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welbeno.netz.speed.ActiveTransport
import com.welbeno.netz.speed.SpeedRating
import com.welbeno.netz.speed.SpeedResult
import com.welbeno.netz.ui.settings.DownloadProgressBlock
import com.welbeno.netz.ui.theme.signalExcellent
import com.welbeno.netz.ui.theme.signalFair
import com.welbeno.netz.ui.theme.signalPoor

import kotlinx.coroutines.flow.StateFlow

/**
 * Used only as text in the idle explanation; it does not set how much is downloaded.
 */
private const val DOWNLOAD_SIZE_LABEL = "10 MB"

/**
 * Der Speed-Check.
 *
 * Startet niemals von selbst — der Download kostet Datenvolumen.
 */
@Composable
fun SpeedSection(
    state: StateFlow<SpeedUiState>,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collecting with the lifecycle stops while the screen is below the started state, and the
    // last value is shown again on return.
    val speed by state.collectAsStateWithLifecycle()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Speed-Check")
        // Binding speed to current gives a stable local, so each is-branch can read its fields.
        // For example, Pinging with completed 3 and total 5 shows "(3/5)". Pinging passes a null
        // percent, while Downloading passes its own percent.
        when (val current = speed) {
            // Idle is matched by equality, so it must be a single object; the other states are
            // matched by type.
            SpeedUiState.Idle -> IdleBlock(onStart)
            is SpeedUiState.Pinging -> RunningBlock(
                label = "Antwortzeit wird gemessen (${current.completed}/${current.total})…",
                percent = null,
                onCancel = onCancel,
            )
            is SpeedUiState.Downloading -> RunningBlock(
                label = "Download läuft…",
                percent = current.percent,
                onCancel = onCancel,
            )
            is SpeedUiState.Done -> ResultBlock(current.result, onStart)
            is SpeedUiState.Failed -> FailedBlock(current.message, onStart)
        }
    }
}

@Composable
private fun IdleBlock(onStart: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 15-second limit is literal text here and is not tied to any constant in this code.
        Text(
            text = "Misst Antwortzeit und Download-Geschwindigkeit gegen messung.example. " +
                "Lädt dabei bis zu $DOWNLOAD_SIZE_LABEL vom Datenvolumen und bricht " +
                "spätestens nach 15 Sekunden ab. Kein fremder Speedtest-Dienst, kein " +
                "automatischer Start — und es wird nichts gespeichert.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(14.dp))
        // The tap only reports the intent. The block stays visible until the state flow moves away
        // from Idle.
        Button(onClick = onStart) {
            Icon(
                imageVector = Icons.Filled.Speed,
                contentDescription = null,
            )
            Text(text = "Speed-Check starten")
        }
    }
}

@Composable
private fun RunningBlock(
    label: String,
    percent: Int?,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Ping and download share this block; they differ only in label and percent, which is null
        // during ping.
        DownloadProgressBlock(percent = percent, label = label)
        // Zero content padding plus the 24 dp horizontal padding lines the button text up with the
        // other 24 dp-inset texts.
        TextButton(
            onClick = onCancel,
            modifier = Modifier.padding(horizontal = 24.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(text = "Abbrechen")
        }
    }
}

@Composable
private fun ResultBlock(
    result: SpeedResult,
    onRepeat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Bottom alignment together with the 4 dp bottom padding on the label keeps the rating
        // label near the baseline of the large speed number.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = formatMbits(result.megabitsPerSecond),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = result.rating.label,
                style = MaterialTheme.typography.titleMedium,
                color = ratingColor(result.rating),
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }

        Text(
            text = result.rating.advice,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 24.dp),
        )

        Spacer(Modifier.height(12.dp))

        // pingMillis may be null, and the value is then passed on as null rather than as a text.
        DataRow(
            name = "Antwortzeit (Ping)",
            value = result.pingMillis?.let { ms -> "$ms ms" },
            note = "Median mehrerer Messungen, ohne den ersten Aufbau",
        )
        // The note appears only for a partial result, that is, when the measurement stopped at the
        // deadline and the speed comes from the data loaded until then.
        DataRow(
            name = "Geladen",
            value = "${formatMegabytes(result.bytesLoaded)} in ${formatSeconds(result.durationMillis)}",
            note = if (result.partial) {
                "Nach der Frist abgebrochen — die Geschwindigkeit ist aus den bis " +
                    "dahin geladenen Daten gerechnet"
            } else {
                null
            },
        )
        // For Wi-Fi a note explains that the result does not describe mobile reception; for other
        // transports there is no note.
        DataRow(
            name = "Gemessene Verbindung",
            value = connectionValue(result),
            note = if (result.transport == ActiveTransport.Wifi) {
                "Der Test misst das WLAN, nicht den Mobilfunk-Empfang"
            } else {
                null
            },
        )

        Spacer(Modifier.height(8.dp))
        // This calls onStart again, so a repeat runs the full ping and download sequence.
        TextButton(
            onClick = onRepeat,
            modifier = Modifier.padding(horizontal = 24.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null,
            )
            Spacer(Modifier.width(6.dp))
            Text(text = "Nochmal messen")
        }
    }
}

@Composable
private fun FailedBlock(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
        // Retry also goes through onStart and starts a fresh run rather than resuming the failed
        // one.
        TextButton(
            onClick = onRetry,
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(text = "Erneut versuchen")
        }
    }
}

/**
 * Zeile „Gemessene Verbindung": Netztyp nur für Mobilfunk.
 */
private fun connectionValue(result: SpeedResult): String {
    // The network type is kept only if it is non-blank and the transport is Cellular. For example,
    // Cellular with "LTE" gives "<label> · LTE", while Wi-Fi with the same value, or Cellular with
    // "  ", gives the label alone.
    val networkType = result.networkType
        ?.takeIf { it.isNotBlank() && result.transport == ActiveTransport.Cellular }
    return if (networkType != null) "${result.transport.label} · $networkType" else result.transport.label
}

/**
 * Each of the three ratings gets exactly one signal color. Adding a rating makes this when
 * incomplete until a branch is added.
 */
private fun ratingColor(rating: SpeedRating): Color = when (rating) {
    SpeedRating.Slow -> signalPoor
    SpeedRating.Usable -> signalFair
    SpeedRating.Good -> signalExcellent
}
