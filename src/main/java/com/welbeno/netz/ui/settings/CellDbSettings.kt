/*
 * Renders the cell-tower database part of the settings screen in Compose: a switch for automatic
 * country downloads, the list of loaded countries with delete buttons, and the state of a running
 * download. The list and status functions hold no state of their own. They draw whatever
 * CellDbManager.State or CellDbManager.Download value the caller passes in and report deletions
 * back through a callback that carries the country's mcc. Progress drawing is handed to
 * DownloadProgressBlock, with the label texts built here.
 */
package com.welbeno.netz.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.ui.main.formatCount
import com.welbeno.netz.ui.main.formatGermanDate
import com.welbeno.netz.ui.main.formatMegabytes

/**
 * "Neue Länder automatisch laden" — wenn der Schalter an ist, entfällt die
 * Frage an der Grenze: die App lädt die Sendemast-Daten des neuen Landes
 * dann selbst. Daher der Hinweis auf die Mobilfunkdaten im Ausland.
 */
@Composable
internal fun AutoDownloadToggle(enabled: Boolean, onChanged: (Boolean) -> Unit) {
    // The subtitle states that switching on counts as consent to download without asking.
    SettingsToggleRow(
        title = "Neue Länder automatisch laden",
        subtitle = "Aus: Beim Grenzübertritt fragt die App erst nach. An: Sie lädt die " +
            "Sendemast-Daten des neuen Landes sofort von celldata.example — dieser Schalter ist " +
            "dann die Zustimmung dazu. Im Ausland kann das Mobilfunkdaten kosten.",
        checked = enabled,
        onCheckedChange = onChanged,
    )
}

/**
 * Shows a caption while the stored data is being read. After that it shows either a hint for the
 * empty case or one row per loaded country, followed by a caption with the total size.
 */
@Composable
internal fun CellDbCountryList(state: CellDbManager.State, onDelete: (Int) -> Unit) {
    when (state) {
        CellDbManager.State.Checking ->
            SettingsCaption("Bestand wird gelesen…")

        is CellDbManager.State.Ready -> {
            // With no countries loaded, an explanatory hint replaces the total-size caption, so no
            // zero total is ever shown.
            if (state.countries.isEmpty()) {
                SettingsCaption(
                    "Noch keine Sendemast-Daten geladen. Die App fragt danach, sobald " +
                        "sie eine Funkzelle sieht und weiß, in welchem Land du bist.",
                )
            } else {
                // Each row's delete lambda captures that country's mcc, so the caller learns which
                // database to remove while CountryRow itself never sees the id.
                state.countries.forEach { country ->
                    CountryRow(country, onDelete = { onDelete(country.mcc) })
                }
                // The total is summed over sizeBytes of all rows, for example 12000000 plus
                // 3000000 bytes gives one formatMegabytes call with 15000000.
                SettingsCaption(
                    "Belegt insgesamt ${formatMegabytes(state.countries.sumOf { it.sizeBytes })}. " +
                        "Quelle: OpenCellID, Lizenz CC-BY-SA 4.0. " +
                        "Gelöschte Länder lassen sich jederzeit wieder laden.",
                )
            }
        }
    }
}

/** Eine geladene Länderdatenbank mit Kennzahlen und Lösch-Knopf, darunter ein Trenner. */
@Composable
private fun CountryRow(
    country: CellDbManager.LoadedCountry,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 24.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all remaining width, so the delete button keeps its
        // natural size at the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(country.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            // Cell count, size and generation date go through the shared formatters and are joined
            // with middle dots on one line.
            Text(
                "${formatCount(country.cellCount)} Zellen · " +
                    "${formatMegabytes(country.sizeBytes)} · Stand ${formatGermanDate(country.generated)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = onDelete, contentPadding = PaddingValues(horizontal = 12.dp)) {
            Text("Löschen")
        }
    }
    // The divider is inset by the same 24.dp as the row's start padding, so it lines up with the
    // text and not with the screen edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 24.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/** Zeigt je nach Zustand nichts, den Fortschritt oder die Fehlermeldung. */
@Composable
internal fun CellDbDownloadStatus(download: CellDbManager.Download) {
    when (download) {
        // Idle draws nothing, so the section takes no space while no download is active.
        CellDbManager.Download.Idle -> Unit
        is CellDbManager.Download.Running ->
            CellDbDownloadProgress(download.percent, download.unpacking)
        is CellDbManager.Download.Failed ->
            SettingsCaption("Fehler: ${download.message}")
    }
}

/** Fortschritt eines CellDB-Ladevorgangs, optional mit Ländername und Entpack-Hinweis. */
@Composable
internal fun CellDbDownloadProgress(
    percent: Int?,
    unpacking: Boolean,
    modifier: Modifier = Modifier,
    countryName: String? = null,
) {
    // For example, a countryName of "Polen" gives the label "Sendemast-Daten Polen werden
    // geladen…", while without a name it is "Sendemast-Daten werden geladen…".
    val what = if (countryName == null) "Sendemast-Daten" else "Sendemast-Daten $countryName"
    // When not unpacking, null is passed as the busy label, so only the download text is
    // given.
    DownloadProgressBlock(
        percent = percent,
        modifier = modifier,
        label = "$what werden geladen…",
        busyLabel = if (unpacking) "Daten werden entpackt und geprüft…" else null,
    )
}
