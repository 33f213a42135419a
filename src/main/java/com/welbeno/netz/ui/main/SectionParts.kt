package com.welbeno.netz.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbeno.netz.telephony.SignalQuality
import com.welbeno.netz.ui.theme.signalExcellent
import com.welbeno.netz.ui.theme.signalFair
import com.welbeno.netz.ui.theme.signalGood
import com.welbeno.netz.ui.theme.signalNone
import com.welbeno.netz.ui.theme.signalPoor

/** Überschrift eines Abschnitts im Hauptbildschirm. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 8.dp),
    )
}

/**
 * Eine Zeile „Name — Wert". Ohne Wert bleibt die rechte Seite leer; [secondary] oder [note]
 * stehen klein darunter.
 */
@Composable
fun DataRow(
    name: String,
    value: String?,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
    valueStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    modifier: Modifier = Modifier,
    secondary: (@Composable () -> Unit)? = null,
    note: String? = null,
) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f).padding(end = 12.dp),
            )
            if (value != null) Text(text = value, color = valueColor, style = valueStyle)
        }
        secondary?.invoke()
        if (note != null) {
            Text(
                text = note,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Farbe der Empfangsstufe aus den Signalfarben des Themes. */
fun qualityColor(quality: SignalQuality): Color = when (quality) {
    SignalQuality.Excellent -> signalExcellent
    SignalQuality.Good -> signalGood
    SignalQuality.Fair -> signalFair
    SignalQuality.Poor -> signalPoor
    SignalQuality.None -> signalNone
}
