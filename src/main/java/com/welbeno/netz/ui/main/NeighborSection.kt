/*
 * Renders the neighbour-cell list of the detail screen from a StateFlow, recomposing whenever a
 * new list is emitted. Each NeighborDetails becomes one NeighborRow, with its label taken by
 * position from neighborLabelsOfDetails, so labels and neighbours must stay in the same order.
 * Explanatory hints from NeighborHint follow the rows, and each hint appears at most once however
 * many neighbours trigger it.
 */
package com.welbeno.netz.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welbeno.netz.geo.GeoMath
import com.welbeno.netz.telephony.SignalQuality
import com.welbeno.netz.telephony.measuredQuality
import kotlinx.coroutines.flow.StateFlow

/**
 * The neighbour cells section of the detail screen. One row per visible
 * cell: a label from [neighborLabelsOfDetails] and its measured signal and,
 * when bearing and distance are known, both as secondary text.
 *
 * Hints explain an empty list, a neighbour that currently outranks the
 * serving cell, and neighbours without an identity to locate.
 */
@Composable
fun NeighborSection(
    state: StateFlow<List<NeighborDetails>>,
    servingQuality: SignalQuality?,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, so a hidden screen does not
    // recompose on each emission.
    val neighbors by state.collectAsStateWithLifecycle()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Masten in der Umgebung")

        // An empty list shows only this hint, so the outrank and identity hints can appear only
        // when at least one neighbour exists.
        if (neighbors.isEmpty()) {
            NeighborHint(
                "Keine weiteren Masten sichtbar. Entweder steht hier nur einer in " +
                    "Reichweite, oder dein Modem meldet die Nachbarliste nicht.",
            )
        } else {
            // Labels are read by index, so this list needs at least as many entries as neighbours
            // or labels[index] throws.
            val labels = neighborLabelsOfDetails(neighbors)
            neighbors.forEachIndexed { index, details ->
                NeighborRow(label = labels[index], details = details)
            }

            // servingQuality may be null; the decision for that case rests entirely with
            // neighborOutranksServing.
            if (neighborOutranksServing(neighbors, servingQuality)) {
                NeighborHint(
                    "Ein Mast in der Liste kommt gerade stärker an als der, mit dem " +
                        "du verbunden bist. Dein Gerät wechselt von selbst, wenn sich " +
                        "der Wechsel lohnt — erzwingen lässt er sich nicht.",
                )
            }
            // A single unidentified neighbour is enough to show the hint once.
            if (neighbors.any { !it.identified }) {
                NeighborHint(
                    "Masten in der Nachbarschaft senden meist keine eindeutige " +
                        "Kennung — Richtung und Entfernung sind für sie dann nicht bestimmbar.",
                )
            }
        }
    }
}

@Composable
private fun NeighborRow(label: String, details: NeighborDetails, modifier: Modifier = Modifier) {
    val neighbor = details.neighbor
    val bearing = details.bearingDegrees
    val distance = details.distanceMeters
    // When no quality can be derived, the value text is null and the colour falls back to
    // onSurface.
    val quality = measuredQuality(neighbor.dbm, neighbor.level)

    DataRow(
        name = label,
        value = quality?.let { neighborQualityLabel(it) },
        valueColor = quality?.let { qualityColor(it) }
            ?: MaterialTheme.colorScheme.onSurface,
        valueStyle = MaterialTheme.typography.bodyMedium,
        modifier = modifier,
        secondary = if (bearing != null && distance != null) {
            {
                // Secondary text appears only when bearing and distance are both known; if either
                // is null, the row has no second line.
                Text(
                    text = "${formatBearing(bearing)} · ${GeoMath.formatDistance(distance)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            null
        },
    )
}

@Composable
private fun NeighborHint(text: String, modifier: Modifier = Modifier) {
    // Fills the width with 24 dp horizontal padding, so hints stay visually separate from the data
    // rows above.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 10.dp),
    )
}
