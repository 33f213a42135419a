package com.welbeno.netz.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welbeno.netz.ui.settings.SettingsRow

/** Liste der mitgelieferten Rechtstexte; ein Tipp öffnet das Dokument. */
@Composable
fun LegalScreen(
    onOpenDoc: (LegalDoc) -> Unit,
    onBack: () -> Unit,
) {
    LegalScaffold(title = "Rechtliches & Lizenzen", onBack = onBack) {
        LegalDoc.entries.forEach { doc ->
            SettingsRow(title = doc.title, onClick = { onOpenDoc(doc) })
        }
    }
}

/**
 * Ein Rechtstext aus den Assets ([LegalDoc.fileName]). Ein unbekannter Name zeigt einen kurzen
 * Hinweis statt des Texts.
 */
@Composable
fun LegalDetailScreen(
    docName: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val doc = LegalDoc.fromNameOrNull(docName)
    // Read once per document; the files are small.
    val text = remember(doc) {
        doc?.let { context.assets.open(it.fileName).bufferedReader().use { r -> r.readText() } }
    }
    LegalScaffold(title = doc?.title ?: "Rechtliches", onBack = onBack) {
        Text(
            text = text ?: "Dieses Dokument gibt es nicht.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
        )
    }
}

@Composable
private fun LegalScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            content()
        }
    }
}
