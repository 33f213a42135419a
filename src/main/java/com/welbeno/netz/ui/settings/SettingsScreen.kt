/*
 * Renders the settings screen as a scrolling column inside a transparent Scaffold and runs the
 * app-update flow in local composition state. A tap on the update row sets updateState to
 * Checking, launches UpdateChecker.check() in the screen's coroutine scope and maps its result to
 * an UpdateState. The when block then picks the caption or block for that state. From Available,
 * the download button either requests install permission or moves to Downloading and calls
 * AppUpdater.downloadAndInstall, ending in Idle or Error. Cell-database sections read three flows
 * from CellDbSettingsViewModel, while theme choice goes back to the caller through callbacks and a
 * dialog.
 */
package com.welbeno.netz.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welbeno.netz.ui.theme.ThemeMode
import com.welbeno.netz.ui.theme.WelbenoCyanBrand
import com.welbeno.netz.ui.theme.WelbenoCyanLight
import com.welbeno.netz.update.AppUpdater
import com.welbeno.netz.update.UpdateChecker
import kotlinx.coroutines.launch

/**
 * Settings screen: theme picker, update check, cell database, legal links
 * and donation.
 *
 * Uses the system back navigation. Content scrolls vertically.
 */
@Composable
fun SettingsScreen(
    currentTheme: ThemeMode,
    onThemeSelected: (ThemeMode) -> Unit,
    dynamicColorEnabled: Boolean,
    onDynamicColorChanged: (Boolean) -> Unit,
    onOpenLegal: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    // Subsections receive plain values, not the ViewModel.
    cellDbViewModel: CellDbSettingsViewModel = viewModel(),
) {
    // System back calls onBack.
    BackHandler(onBack = onBack)

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new context rebuilds the checker and the updater, and currentVersion
    // is then re-read from the new checker.
    val updateChecker = remember(context) { UpdateChecker(context) }
    val appUpdater = remember(context) { AppUpdater(context) }
    val currentVersion = remember(updateChecker) { updateChecker.currentVersionName }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value, so these three values are not updated while the screen is in
    // the background.
    val cellDbState by cellDbViewModel.state.collectAsStateWithLifecycle()
    val downloadState by cellDbViewModel.downloadState.collectAsStateWithLifecycle()
    val autoDownload by cellDbViewModel.autoDownload.collectAsStateWithLifecycle()

    // Update progress lives only in this composition, not in the ViewModel: leaving the screen
    // drops it, and rememberCoroutineScope cancels the coroutines launched from it for a check or
    // a download.
    var updateState by remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    // Set by the theme row and cleared by the dialog's select and dismiss handlers; while it is
    // true, the dialog is composed after the Scaffold.
    var showThemeDialog by remember { mutableStateOf(false) }

    // Both the Scaffold and the top bar use transparent containers, so whatever is drawn behind
    // this screen shows through.
    Scaffold(
        modifier = modifier,
        topBar = {
            Column {
                TopAppBar(
                    title = { Text(text = "Einstellungen") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        navigationIconContentColor = MaterialTheme.colorScheme.primary,
                        titleContentColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                // Akzentstreifen in den Markenfarben unter der TopAppBar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(
                            Brush.horizontalGradient(listOf(WelbenoCyanBrand, WelbenoCyanLight)),
                        ),
                )
            }
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            SettingsGroupTitle("Darstellung")

            SettingsRow(
                title = "Theme",
                subtitle = "Aktuell: ${currentTheme.displayName}",
                onClick = { showThemeDialog = true },
            )

            // Wallpaper-based dynamic colour exists only from Android 12 (API 31, S), so on older
            // devices the toggle is not shown and dynamicColorEnabled cannot be changed from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SettingsToggleRow(
                    title = "Dynamische Farben",
                    subtitle = "Material You — Farben aus dem System-Wallpaper statt der Kestrel-Palette.",
                    checked = dynamicColorEnabled,
                    onCheckedChange = onDynamicColorChanged,
                )
            }

            SettingsGroupTitle("Updates")

            SettingsRow(
                title = "Auf Updates prüfen",
                subtitle = "Version $currentVersion",
                onClick = {
                    if (updateState !is UpdateState.Checking && updateState !is UpdateState.Downloading) {
                        // Setting Checking before launching makes the guard above reject further
                        // taps at once and shows the spinner in the trailing slot while the check
                        // runs.
                        updateState = UpdateState.Checking
                        scope.launch {
                            // The suspend check runs in the composition's scope, and
                            // toUpdateState() turns its result into one of the UpdateState cases
                            // handled by the when block below.
                            updateState = updateChecker.check().toUpdateState()
                        }
                    }
                },
                trailing = {
                    if (updateState is UpdateState.Checking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.5.dp,
                        )
                    }
                },
            )

            // Binding state allows a smart cast to each case's fields. Checking and Idle add
            // nothing below the row, because Checking already shows the spinner.
            when (val state = updateState) {
                is UpdateState.UpToDate -> {
                    SettingsCaption("Die App ist aktuell.")
                }
                is UpdateState.Error -> {
                    SettingsCaption("Fehler: ${state.message}")
                }
                is UpdateState.Incompatible -> {
                    SettingsCaption(
                        "Version ${state.info.versionName} braucht Android-API ${state.requiredSdk}; " +
                            "dieses Gerät hat ${Build.VERSION.SDK_INT}. Das Update wird deshalb nicht angeboten."
                    )
                }
                is UpdateState.Downloading -> {
                    // Taps on the update check are ignored while Downloading.
                    DownloadProgressBlock(percent = state.percent)
                }
                is UpdateState.Available -> {
                    // This block is composed only while the state is Available, so once
                    // Downloading is set the button disappears and a second download cannot start
                    // from it.
                    UpdateAvailableBlock(
                        info = state.info,
                        onDownload = {
                            if (!appUpdater.canInstall()) {
                                // Without install permission nothing is downloaded and the state
                                // stays Available, so the user taps the button again after
                                // granting permission.
                                appUpdater.requestInstallPermission()
                            } else {
                                // Only null is ever set here, so downloads started from this
                                // screen show the indeterminate bar and no percentage.
                                updateState = UpdateState.Downloading(null)
                                scope.launch {
                                    // state.info was captured from the Available case when the
                                    // button was tapped, so the download uses that info even
                                    // though updateState has since moved to Downloading.
                                    val result = appUpdater.downloadAndInstall(state.info)
                                    if (result.isSuccess) {
                                        updateState = UpdateState.Idle
                                    } else {
                                        // An exception without a message falls back to a fixed
                                        // text, so the Error caption always has something to show.
                                        updateState = UpdateState.Error(
                                            result.exceptionOrNull()?.message ?: "Download fehlgeschlagen"
                                        )
                                    }
                                }
                            }
                        },
                    )
                }
                UpdateState.Checking, UpdateState.Idle -> Unit
            }

            SettingsGroupTitle("App-Einstellungen")

            // Remembered per ViewModel so AutoDownloadToggle gets the same lambda instance on each
            // recomposition, which lets Compose skip it while autoDownload is unchanged.
            val onAutoDownloadChange = remember(cellDbViewModel) {
                { checked: Boolean -> cellDbViewModel.setAutoDownload(checked) }
            }
            AutoDownloadToggle(
                enabled = autoDownload,
                onChanged = onAutoDownloadChange,
            )

            SettingsGroupTitle("Sendemast-Daten")

            CellDbDownloadStatus(
                download = downloadState,
            )

            // Per-country deletion, by mcc.
            val onDelete = remember(cellDbViewModel) {
                { mcc: Int -> cellDbViewModel.delete(mcc) }
            }
            CellDbCountryList(
                state = cellDbState,
                onDelete = onDelete,
            )

            SettingsGroupTitle("Daten")

            SettingsCaption(
                "Die App speichert keine Messwerte — Zellen-Daten und Signalstärken leben " +
                    "nur, solange der Screen offen ist. Deshalb gibt es hier nichts zu " +
                    "exportieren. Gespeichert werden ausschließlich die Einstellungen oben und " +
                    "die geladenen Sendemast-Daten."
            )

            SettingsGroupTitle("Rechtliches & Spende")

            SettingsRow(
                title = "Rechtliches & Lizenzen",
                subtitle = "Datenschutz, Nutzungsbedingungen, Impressum, OSS-Lizenzen — offline",
                onClick = onOpenLegal,
            )

            // PayPal donation link — opens paypal.me externally.
            val openPaypal = remember(context) {
                {
                    // ACTION_VIEW on an https Uri lets the system choose the app that opens the
                    // link, usually a browser.
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://paypal.me/ExampleDonations"),
                    )
                    context.startActivity(intent)
                }
            }
            SettingsRow(
                title = "❤ Spende via PayPal",
                subtitle = "Werbefrei, trackerfrei, spendenfinanziert. Öffnet paypal.me extern (IP geht an PayPal, Luxemburg/USA).",
                onClick = openPaypal,
            )

            Spacer(Modifier.height(32.dp))

            // The footer repeats currentVersion below the sections, centred across the full width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Version $currentVersion",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "© 2026 Kestrel LLC · kestrel.example",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // Composed after the Scaffold rather than inside the scrolling column; AlertDialog opens in
    // its own window, so it shows over the whole screen.
    if (showThemeDialog) {
        // Keyed on onThemeSelected so that a new callback from the caller is picked up; a
        // selection is reported first and then closes the dialog.
        val onSelect = remember(onThemeSelected) {
            { mode: ThemeMode ->
                onThemeSelected(mode)
                showThemeDialog = false
            }
        }
        // No key is needed because the lambda only writes the local showThemeDialog state.
        val onDismiss = remember { { showThemeDialog = false } }
        ThemeSelectionDialog(
            currentTheme = currentTheme,
            onSelect = onSelect,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Shows an Available update: a version title, then the size and changelog only when they are not
 * blank, a warning when sha256 is null, and a text button that calls onDownload.
 */
@Composable
private fun UpdateAvailableBlock(
    info: UpdateChecker.UpdateInfo,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
        Text(
            text = "Version ${info.versionName} verfügbar",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
        // A blank size string hides the line entirely instead of leaving an empty gap.
        if (info.size.isNotBlank()) {
            Text(
                text = info.size,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The spacer sits inside the check, so a blank changelog adds no vertical space either.
        if (info.changelog.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = info.changelog,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Without a checksum the download can't be verified; warn the user.
        if (info.sha256 == null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Hinweis: Diese Version liefert keine Prüfsumme mit — der Download kann " +
                    "nicht auf Unversehrtheit geprüft werden.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Zero content padding lines the button text up with the texts above it instead of
        // indenting it by the button's default padding.
        TextButton(
            onClick = onDownload,
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(text = "Herunterladen & installieren")
        }
    }
}

/**
 * Download progress indicator with optional percentage. Null percentage
 * shows an indeterminate bar.
 *
 * [label] precedes the percentage. [busyLabel], when set, replaces the whole
 * text and forces an indeterminate bar.
 */
@Composable
fun DownloadProgressBlock(
    percent: Int?,
    modifier: Modifier = Modifier,
    label: String = "Download läuft…",
    busyLabel: String? = null,
) {
    Column(modifier = modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
        // busyLabel takes priority over everything else; otherwise label and percent are joined,
        // so percent 42 gives "Download läuft… 42 %", and a null percent shows the label alone.
        Text(
            text = busyLabel ?: if (percent != null) "$label $percent %" else label,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        // takeIf yields null whenever busyLabel is set, so a busy label with percent 42 still
        // takes the indeterminate branch below.
        val effectivePercent = percent.takeIf { busyLabel == null }
        if (effectivePercent != null) {
            // progress expects a fraction, so 42 becomes 0.42f; the lambda form reads the value
            // when the bar is drawn.
            LinearProgressIndicator(
                progress = { effectivePercent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Lists each ThemeMode entry as a radio row. The whole row and its radio button both call onSelect
 * for that mode, and the dialog's only button dismisses it without changing the theme.
 */
@Composable
private fun ThemeSelectionDialog(
    currentTheme: ThemeMode,
    onSelect: (ThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(text = "Schließen") }
        },
        title = { Text(text = "Theme auswählen") },
        text = {
            Column {
                // The remember call inside forEach is keyed on onSelect and mode, so each row
                // keeps its own lambda across recompositions.
                ThemeMode.entries.forEach { mode ->
                    val select = remember(onSelect, mode) { { onSelect(mode) } }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = select)
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio shows which mode is selected using the currentTheme passed in.
                        // Because the dialog closes on selection, it never has to show a choice
                        // that the caller has not yet applied.
                        RadioButton(
                            selected = mode == currentTheme,
                            onClick = select,
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                text = mode.displayName,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                text = when (mode) {
                                    // This when is used as a value and has no else branch, so
                                    // adding a ThemeMode entry will not compile until the entry
                                    // gets a description here.
                                    ThemeMode.System -> "Folgt der Einstellung deines Geräts."
                                    ThemeMode.Light -> "Sandfarbene Flächen, dunkle Schrift."
                                    ThemeMode.Dark -> "Tiefes Slate, Cyan-Akzente."
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
    )
}
