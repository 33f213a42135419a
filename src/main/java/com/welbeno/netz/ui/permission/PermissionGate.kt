/*
 * Renders a scrollable onboarding screen that explains two permissions and ends in a single button
 * whose action depends on permanentlyDenied. PermissionGate stacks an icon, a heading, two
 * PermissionExplanation blocks and a privacy note, then picks which callback the button triggers.
 * Apart from the scroll position, the screen keeps no state of its own. The caller owns the denied
 * flag and both callbacks, so the button only switches when the caller passes a new flag value.
 */
package com.welbeno.netz.ui.permission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.welbeno.netz.R

/**
 * Onboarding-Screen für die Berechtigungen.
 *
 * Erklärt, warum die App Telefonstatus und Standort braucht — insbesondere den
 * überraschenden Standort-Punkt. Zeigt zwei Zustände:
 * - permanentlyDenied == false → ERKLÄREN + "Weiter" (Runtime-Dialog öffnen)
 * - permanentlyDenied == true → "Einstellungen öffnen" (Android zeigt den Dialog nicht mehr)
 */
@Composable
fun PermissionGate(
    permanentlyDenied: Boolean,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the padding sits inside the scrollable content and
    // scrolls with it. The scroll keeps the long texts and the button reachable on short screens.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, which lets accessibility services skip the icon as
        // decorative, since the heading below carries the meaning.
        Icon(
            painter = painterResource(R.drawable.ic_signal_waves),
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Zwei Berechtigungen, dann geht es los",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(20.dp))
        // Each explanation is a separately composed title/body pair, so adding another permission
        // means adding another call with its own spacer.
        PermissionExplanation(
            title = "Telefonstatus",
            body = "Liest den Netztyp (2G/3G/4G/5G) und die Betreiber-Kennung. " +
                "Kein Zugriff auf Telefonnummer, Kontakte oder Anrufe.",
        )
        Spacer(Modifier.height(16.dp))
        PermissionExplanation(
            title = "Standort (genau)",
            body = "Klingt nach mehr, als es ist: Die App fragt keine GPS-Position ab. " +
                "Android verlangt seit Version 10 die Standort-Freigabe als Voraussetzung " +
                "dafür, dass eine App die Kennung der Funkzelle überhaupt sehen darf — denn " +
                "aus einer Zell-ID lässt sich ein grober Aufenthaltsort ableiten. Ohne die " +
                "Freigabe liefert das System eine leere Zellen-Liste.",
        )
        Spacer(Modifier.height(16.dp))
        // This note renders in onSurfaceVariant with bodySmall, so it reads as secondary to the
        // two explanations above it.
        Text(
            text = "Alles bleibt auf dem Gerät. Die App sendet keine Messwerte, hat keine " +
                "Tracker und kontaktiert das Netz nur, wenn du in den Einstellungen auf " +
                "Updates prüfst.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(28.dp))
        // Both branches end in exactly one button, so the screen never shows the request action
        // and the settings action together.
        if (permanentlyDenied) {
            Text(
                text = "Die Berechtigungen wurden dauerhaft abgelehnt — Android zeigt den " +
                    "Abfrage-Dialog nicht mehr. Du kannst sie in den System-Einstellungen " +
                    "der App nachträglich erteilen.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            // In the denied state, only onOpenSettings is reachable, and the red error text above
            // explains why the usual request button is missing.
            Button(onClick = onOpenSettings) { Text("Einstellungen öffnen") }
        } else {
            // onRequest is only wired up while permanentlyDenied is false.
            Button(onClick = onRequest) { Text("Weiter") }
        }
    }
}

/**
 * Shared layout for one permission: a titleSmall heading over bodyMedium text, with 4 dp between
 * them.
 */
@Composable
private fun PermissionExplanation(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // Start alignment left-aligns title and body against each other, while the parent column still
    // centers the block as a whole.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
