package com.welbeno.netz.ui.main

import android.app.Application
import android.hardware.GeomagneticField
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welbeno.netz.netzApp
import com.welbeno.netz.data.celldb.CellDbManager
import com.welbeno.netz.data.celldb.CellKey
import com.welbeno.netz.data.celldb.CellTower
import com.welbeno.netz.geo.GeoMath
import com.welbeno.netz.location.CompassProvider
import com.welbeno.netz.location.DevicePosition
import com.welbeno.netz.location.LocationProvider
import com.welbeno.netz.speed.activeTransport
import com.welbeno.netz.speed.SpeedTester
import com.welbeno.netz.telephony.CellMonitor
import com.welbeno.netz.telephony.NeighborCell
import com.welbeno.netz.telephony.SignalHistory
import com.welbeno.netz.telephony.TaDistance
import com.welbeno.netz.ui.UI_SUBSCRIPTION_GRACE_MILLIS
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.Flow

/**
 * Owns the whole measurement pipeline as state flows:
 *
 *   permission → CellMonitor.snapshots → serving tower id ─┐
 *   permission → LocationProvider / CompassProvider ───────┼→ CellUiState / neighbors
 *   CellDbManager (offline DB, per-MCC) ───────────────────┘
 *
 * It also runs the speed test and exposes its progress.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var speedJob: Job? = null

    internal val monitor = CellMonitor(application)
    internal val cellDbManager = CellDbManager.get(application)
    private val userPreferences = application.netzApp.userPreferences
    private val locationProvider = LocationProvider(application)
    private val compassProvider = CompassProvider(application)

    /** Gate for the monitoring pipeline; the screen sets it from the permission check. */
    private val permissionsGranted = MutableStateFlow(false)

    /** MCCs an auto-download was already started for; each one is tried at most once
     *  per view model. */
    private val autoDownloadAttempts = ConcurrentHashMap.newKeySet<Int>()

    /** The "automatically download cell databases" preference, eagerly mirrored into a
     *  plain StateFlow the monitoring pipeline can read synchronously. */
    private val autoDownloadCountries: StateFlow<Boolean> =
        userPreferences.autoDownloadCountries
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    /**
     * The result lands in cellDbManager.state, which towerState and neighborTowers combine with.
     */
    init {
        // Prime the installed-DB state.
        viewModelScope.launch { cellDbManager.refresh() }
    }

    /** Screen reports the result of the permission check (and any change of it). */
    fun onPermissionsChanged(granted: Boolean) {
        // Setting this to false cancels the monitor, location and compass collections through the
        // flatMapLatest and transformLatest gates.
        permissionsGranted.value = granted
    }

    /**
     * This is not recorded in autoDownloadAttempts, so a manual download can be repeated and
     * doesn't block a later automatic one.
     */
    fun downloadCellDb(mcc: Int) {
        viewModelScope.launch { cellDbManager.download(mcc) }
    }

    // ---- Live measurement pipeline --------------------------------------------------------

    /** Radio snapshots, gated on permission. Shared while the screen is subscribed
     *  (5 s grace covers rotations), so one monitor serves all downstream flows. */
    val uiState: StateFlow<CellUiState> = permissionsGranted
        .flatMapLatest { granted ->
            if (!granted) flowOf(CellUiState.AwaitingPermission)
            else merge(
                flowOf(CellUiState.Loading),
                monitor.snapshots().map { CellUiState.Ready(it) },
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), CellUiState.Loading)

    // Derived streams: `distinctUntilChanged` keeps them from re-firing on snapshots that
    // carry no new information.
    private val servingKey = uiState.map { (it as? CellUiState.Ready)?.snapshot?.servingKey }
        .distinctUntilChanged()

    private val currentMcc = uiState.map { (it as? CellUiState.Ready)?.snapshot?.mcc }
        .distinctUntilChanged()

    // Location updates only run while permissions are granted.
    private val position: StateFlow<DevicePosition?> = permissionsGranted
        .flatMapLatestOrEmpty { locationProvider.positions() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), null)

    /** Magnetic→true-north correction at the current fix (0 until a fix arrives). */
    private val declination: StateFlow<Double> =
        position
            .map { pos ->
                pos?.let {
                    // The altitude is taken as sea level and the time as now. The declination
                    // comes back in degrees, positive east, which is why it is added to the
                    // magnetic heading.
                    GeomagneticField(
                        it.lat.toFloat(), it.lon.toFloat(), 0f, System.currentTimeMillis(),
                    ).declination.toDouble()
                } ?: 0.0
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), 0.0)

    /**
     * Adding 360 before the modulo keeps the heading in [0, 360) when the declination is negative,
     * since Kotlin's % keeps the sign of the dividend. For example, magnetic 2° with declination
     * −5° gives (2 − 5 + 360) % 360 = 357°, where a plain % would give −3°. The value stays null
     * until the compass emits, and it keeps its last value while permission is withheld.
     */
    val deviceAzimuth: StateFlow<Double?> =
        combine(
            permissionsGranted.flatMapLatestOrEmpty { compassProvider.magneticAzimuth() },
            declination,
        ) { magnetic, decl ->
            // Adding the declination turns the magnetic heading into a true-north one,
            // the reference the bearing math works in.
            (magnetic + decl + 360.0) % 360.0
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), null)

    /**
     * Which tower to measure against, resolved on IO so the first emission carries the tower
     * rather than flashing [BearingUiState.TowerUnknown].
     */
    internal data class TowerState(
        val key: CellKey?,
        val mcc: Int?,
        val dbState: CellDbManager.State,
        val tower: CellTower?,
    )

    /**
     * The initial value uses the Checking stage, so the bearing state maps to Loading until the
     * first combined emission arrives.
     */
    private val towerState: StateFlow<TowerState> =
        // The preference is combined in so that switching it on re-runs the auto-download check.
        combine(servingKey, currentMcc, cellDbManager.state, autoDownloadCountries) { key, mcc, db, _ ->
            TowerState(key, mcc, db, null)
        }
            // `onEach` sits ahead of `mapLatest` so the side effect isn't cancelled by a
            // newer emission.
            .onEach { autoDownloadIfWanted(it.mcc, it.dbState) }
            // MapLatest: a newer emission cancels an in-flight IO lookup, so slow disk reads
            // never pile up behind each other.
            .mapLatest { partial ->
                partial.copy(tower = resolveTower(partial.key, partial.dbState))
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS),
                TowerState(null, null, CellDbManager.State.Checking, null),
            )

    /**
     * Each change to the tower, the fix or the download progress rebuilds the whole bearing state.
     */
    val bearingState: StateFlow<BearingUiState> =
        combine(towerState, position, cellDbManager.downloadState) { t, pos, download ->
            buildBearingState(t, pos, download)
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), BearingUiState.Loading)

    val taDistance: StateFlow<TaDistance?> =
        uiState.map { (it as? CellUiState.Ready)?.snapshot?.taDistance() }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), null)

    /**
     * Collection restarts from SignalHistory.Empty whenever sharing stops and starts again, so the
     * history only covers the current subscription. Non-Ready states are filtered out, so they
     * never reset or extend it.
     */
    val signalHistory: StateFlow<SignalHistory> =
        uiState.filterIsInstance<CellUiState.Ready>()
            .map { it.snapshot.signalSample }
            // A snapshot without a cell gives a sample without dBm, which the chart shows as a gap.
            .scan(SignalHistory.Empty) { history, sample ->
                if (sample == null) history else history.plus(sample)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), SignalHistory.Empty)

    // Neighbor geometry: resolve each neighbor against the DB map (IO) and compute distance +
    // bearing from the current fix.
    private val neighbors = uiState.map { (it as? CellUiState.Ready)?.snapshot?.neighbors.orEmpty() }
        .distinctUntilChanged()

    /**
     * Neighbors without a usable identity are left out of the lookup. The Set means duplicate
     * neighbors are looked up only once.
     */
    private val neighborKeys = neighbors
        .map { list -> list.mapNotNull { CellKey.fromNeighbor(it) }.toSet() }
        .distinctUntilChanged()

    /**
     * Neighbor towers, resolved on IO and refreshed whenever the neighbor set OR the installed
     * DB changes — so a download landing later still lights up the already-shown neighbors
     * without waiting for neighbors to churn.
     */
    private val neighborTowers: StateFlow<Map<CellKey, CellTower>> =
        combine(neighborKeys, cellDbManager.state) { keys, db -> keys to db }
            .mapLatest { (keys, db) -> resolveNeighborTowers(keys, db) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), emptyMap())

    /**
     * Every neighbor from the snapshot is listed, including those without an identity or a
     * resolved tower.
     */
    val neighborState: StateFlow<List<NeighborDetails>> =
        combine(neighbors, neighborTowers, position) { list, towers, pos ->
            buildNeighborDetails(list, towers, pos)
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(UI_SUBSCRIPTION_GRACE_MILLIS), emptyList())

    // ---- Speed test -----------------------------------------------------------------------

    private val speedTester = SpeedTester()

    internal val _speedState = MutableStateFlow<SpeedUiState>(SpeedUiState.Idle)
    val speedState: StateFlow<SpeedUiState> = _speedState.asStateFlow()

    /**
     * Transport and network type are captured once per test, so a mid-test handover can't
     * mix two labels on one row. Does nothing while a test is already running.
     */
    fun startSpeedTest() {
        // A job that has completed or been cancelled is no longer active, so a new test can start
        // after either.
        if (speedJob?.isActive == true) return
        // This is null when no Ready snapshot exists at the moment the test starts.
        val networkType = (uiState.value as? CellUiState.Ready)?.snapshot?.dataNetworkType
        val transport = activeTransport(getApplication<Application>())
        speedJob = viewModelScope.launch {
            speedTester.measure(transport, networkType).collect { progress ->
                _speedState.value = progress.toUiState()
            }
        }
    }

    fun cancelSpeedTest() {
        // Idle is written after cancelling, so the speed row resets whether or not the test had
        // already finished.
        speedJob?.cancel()
        speedJob = null
        _speedState.value = SpeedUiState.Idle
    }

    /**
     * One-shot auto-download the first time an MCC shows up without its database, if the
     * preference allows it. At most once per MCC.
     */
    private fun autoDownloadIfWanted(mcc: Int?, dbState: CellDbManager.State) {
        // The attempt is recorded last, so returning early for a missing MCC, a DB that isn't
        // Ready, or the preference being off doesn't use up the one try. Turning the preference on
        // later can still trigger the download.
        if (mcc == null || dbState !is CellDbManager.State.Ready) return
        if (dbState.find(mcc) != null) return
        if (!autoDownloadCountries.value) return
        // add() returns false when the MCC is already present, so checking and recording happen in
        // one atomic step.
        if (!autoDownloadAttempts.add(mcc)) return
        viewModelScope.launch { cellDbManager.download(mcc) }
    }

    private suspend fun resolveTower(key: CellKey?, dbState: CellDbManager.State): CellTower? {
        // A missing key or a DB that isn't Ready yields no tower without touching IO.
        if (key == null || dbState !is CellDbManager.State.Ready) return null
        return withContext(Dispatchers.IO) { cellDbManager.lookup(key) }
    }

    private suspend fun resolveNeighborTowers(
        keys: Set<CellKey>,
        dbState: CellDbManager.State,
    ): Map<CellKey, CellTower> {
        // Returning early skips the IO dispatch when there is nothing to resolve or no installed
        // DB to read.
        if (keys.isEmpty() || dbState !is CellDbManager.State.Ready) return emptyMap()
        return withContext(Dispatchers.IO) {
            // Filesystem lookups are blocking — keep them off the main dispatcher.
            keys.mapNotNull { key -> cellDbManager.lookup(key)?.let { key to it } }.toMap()
        }
    }

    internal fun buildNeighborDetails(
        neighbors: List<NeighborCell>,
        towers: Map<CellKey, CellTower>,
        fix: DevicePosition?,
    ): List<NeighborDetails> = neighbors
        .sortedWith(NEIGHBOR_ORDER)
        .map { neighbor ->
            val key = CellKey.fromNeighbor(neighbor)
            // A neighbor without a key is never looked up, and it keeps null distance and bearing.
            val tower = key?.let(towers::get)
            // Geometry needs both a resolved tower and a fix. If either is missing, both fields
            // stay null.
            val geo = if (tower != null && fix != null) {
                val dist = GeoMath.distanceMeters(fix.lat, fix.lon, tower.lat, tower.lon)
                val bearing = GeoMath.bearingDegrees(fix.lat, fix.lon, tower.lat, tower.lon)
                dist to bearing
            } else null
            NeighborDetails(
                neighbor = neighbor,
                identified = key != null,
                distanceMeters = geo?.first,
                bearingDegrees = geo?.second,
            )
        }

    /**
     * Folds the loading states into where measurement stands: database stage first (anything
     * but Ready means the lookup can't start), then a running or failed download, then the
     * serving cell's MCC, then whether the database has that MCC at all, then the cell
     * identity, the tower itself, and the fix the bearing needs.
     */
    internal fun buildBearingState(
        towerState: TowerState,
        fix: DevicePosition?,
        download: CellDbManager.Download,
    ): BearingUiState {
        val db = towerState.dbState
        // Download progress is only reported once the DB stage is Ready. Until then everything
        // shows as Loading.
        if (db !is CellDbManager.State.Ready) return BearingUiState.Loading
        when (download) {
            is CellDbManager.Download.Running ->
                return BearingUiState.DbDownloading(
                    download.mcc, download.percent, download.unpacking,
                )
            is CellDbManager.Download.Failed ->
                return BearingUiState.DbError(download.mcc, download.message)
            // Only an idle download lets the MCC, tower and fix checks run.
            CellDbManager.Download.Idle -> { /* settled — fall through */ }
        }
        // With no MCC there is no database to look for, so this is reported as a missing cell
        // identity.
        val mcc = towerState.mcc ?: return BearingUiState.NoCellIdentity
        val stats = db.find(mcc)
        if (stats == null) {
            // Without a known size, fall back to an estimate and flag it as such.
            val known = cellDbManager.knownSize(mcc)
            // The third argument is true only when no known size exists and the fallback figure is
            // used.
            return BearingUiState.DbMissing(mcc, known ?: CellDbManager.APPROX_DOWNLOAD_BYTES, known == null)
        }
        val found = towerState.tower
        return when {
            // This is checked after the DB lookup by MCC, so a missing database is reported before
            // a missing cell identity.
            towerState.key == null -> BearingUiState.NoCellIdentity
            found == null -> BearingUiState.TowerUnknown(stats.mcc, stats.generated, stats.cellCount)
            fix == null -> BearingUiState.AwaitingFix
            else -> {
                val dist = GeoMath.distanceMeters(fix.lat, fix.lon, found.lat, found.lon)
                val bearing = GeoMath.bearingDegrees(fix.lat, fix.lon, found.lat, found.lon)
                BearingUiState.Bearing(
                    dist,
                    bearing,
                    found.rangeMeters,
                    found.radio,
                    found.exactRadioMatch,
                    fix.accuracyMeters,
                    fix.fromGps,
                    stats.generated,
                )
            }
        }
    }

    /** Follows [source] while the gate is open and emits nothing while it is closed. */
    private fun <T> Flow<Boolean>.flatMapLatestOrEmpty(source: () -> Flow<T>): Flow<T> =
        transformLatest { gate ->
            if (gate) source().collect { emit(it) }
        }
}
