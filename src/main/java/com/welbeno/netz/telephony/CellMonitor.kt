/*
 * Turns TelephonyManager state into a cold stream of CellSnapshot values. Each collector of
 * snapshots() gets its own callback registration, poller and in-flight flag, and all of them are
 * torn down when collection stops. Reads go either through read(), which pulls the cached cell
 * list, or through requestFreshCellInfo(), which asks the modem and delivers the result on a
 * background executor. Both paths end in snapshotOf(), which maps the serving cell and its
 * neighbors through CellInfoMapper. Registration uses TelephonyCallback on Android S and later and
 * PhoneStateListener below it, and either way returns an unregister function that awaitClose
 * calls.
 */
package com.welbeno.netz.telephony

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Live cell snapshots from TelephonyManager, pushed onto a Flow.
 *
 * Telephony callbacks trigger an immediate re-read of the cached cell info,
 * and a polling loop periodically requests a fresh modem read and re-reads
 * the cache.
 */
class CellMonitor(context: Context) {

    private val appContext: Context = context.applicationContext

    /**
     * distinctUntilChanged drops a snapshot equal to the one before it, and conflate lets a slow
     * collector skip to the latest value.
     */
    fun snapshots(): Flow<CellSnapshot> = callbackFlow {
        val tm = appContext.getSystemService(TelephonyManager::class.java)
        // Without a telephony service, one snapshot carrying NoTelephony is sent and the flow
        // stays open until cancelled, with nothing to unregister.
        if (tm == null) {
            send(
                CellSnapshot.Empty.copy(error = CellReadError.NoTelephony)
            )
            awaitClose { }
            return@callbackFlow
        }

        // trySend does not suspend, so it can be called from telephony and executor callback
        // threads; a value that does not fit the channel buffer is dropped instead of blocking.
        val emitCached: () -> Unit = { trySend(read(tm)) }
        // Shared by every emitFresh call of this collector, so the initial request and the
        // poller's requests never overlap.
        val inFlight = AtomicBoolean(false)
        val emitFresh = { requestFreshCellInfo(tm, inFlight) { cells -> trySend(snapshotOf(tm, cells)) } }

        // Emit an initial snapshot right away.
        emitCached()
        emitFresh()

        val unregister = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerModernCallback(tm, emitCached)
        } else {
            registerLegacyListener(tm, emitCached)
        }

        // Every POLL_INTERVAL_MILLIS, request a fresh modem read and re-read the cache.
        val poller = launch {
            while (isActive) {
                // The delay comes first, so the first poll happens two seconds after the initial
                // reads; cancelling the poller interrupts the delay.
                delay(POLL_INTERVAL_MILLIS)
                emitFresh()
                emitCached()
            }
        }

        // Runs when the collector cancels or the channel closes; the poller is stopped before the
        // callbacks are removed.
        awaitClose {
            poller.cancel()
            unregister()
        }
    }.distinctUntilChanged().conflate()

    @Suppress("DEPRECATION")
    private fun registerModernCallback(tm: TelephonyManager, emitCached: () -> Unit): () -> Unit {
        // Repeats the version check so the S-only calls below are reached only on S or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return NO_OP
        // Any failure while building or registering the callback yields NO_OP, so the flow keeps
        // running on polling alone.
        return runCatching {
            val callback = object :
                TelephonyCallback(),
                TelephonyCallback.CellInfoListener,
                TelephonyCallback.SignalStrengthsListener {
                override fun onCellInfoChanged(cellInfo: MutableList<CellInfo>) = emitCached()
                override fun onSignalStrengthsChanged(signalStrength: SignalStrength) = emitCached()
            }
            // Callbacks are delivered on the main thread executor.
            tm.registerTelephonyCallback(ContextCompat.getMainExecutor(appContext), callback)
            // Exceptions from unregistering are swallowed so awaitClose can complete.
            val unregister: () -> Unit = { runCatching { tm.unregisterTelephonyCallback(callback) } }
            unregister
        }.getOrElse { NO_OP }
    }

    @Suppress("DEPRECATION")
    private fun registerLegacyListener(tm: TelephonyManager, emitCached: () -> Unit): () -> Unit {
        return runCatching {
            val listener = object : PhoneStateListener() {
                override fun onCellInfoChanged(cellInfo: MutableList<CellInfo>?) = emitCached()
                override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) = emitCached()
            }
            tm.listen(
                listener,
                PhoneStateListener.LISTEN_CELL_INFO or
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            )
            // LISTEN_NONE clears both subscriptions made above for this listener.
            val unregister: () -> Unit = { runCatching { tm.listen(listener, PhoneStateListener.LISTEN_NONE) } }
            unregister
        }.getOrElse { NO_OP }
    }

    /**
     * Asks the modem for a fresh cell info read and hands the result to [onCells].
     * Only one request runs at a time, gated by [inFlight]. No-op below Android Q.
     */
    private fun requestFreshCellInfo(
        tm: TelephonyManager,
        inFlight: AtomicBoolean,
        onCells: (List<CellInfo>) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Claims the flag atomically; if a request is still pending, for example when a poll
        // arrives before the modem has answered the previous one, this call is skipped.
        if (!inFlight.compareAndSet(false, true)) return
        val requested = runCatching {
            requestCellInfoUpdateQ(tm, inFlight, onCells)
        }.isSuccess
        // If the request itself threw, no callback will ever clear the flag, so it is cleared
        // here; otherwise every later poll would be skipped.
        if (!requested) inFlight.set(false)
    }

    private fun requestCellInfoUpdateQ(
        tm: TelephonyManager,
        inFlight: AtomicBoolean,
        onCells: (List<CellInfo>) -> Unit,
    ) {
        tm.requestCellInfoUpdate(
            CELL_INFO_EXECUTOR,
            object : TelephonyManager.CellInfoCallback() {
                override fun onCellInfo(cellInfo: List<CellInfo>) {
                    inFlight.set(false)
                    onCells(cellInfo)
                }

                // Clears the flag without emitting, so the next poll tries again.
                override fun onError(errorCode: Int, detail: Throwable?) {
                    inFlight.set(false)
                }
            },
        )
    }

    @Suppress("DEPRECATION") // allCellInfo is still the cross-version source of all cells.
    private fun read(tm: TelephonyManager): CellSnapshot {
        // A SecurityException returns early with PermissionDenied and any other exception with
        // NoCell; a null list is treated as empty.
        val cells = runCatching { tm.allCellInfo }.getOrElse { error ->
            return CellSnapshot.Empty.copy(
                error = if (error is SecurityException) CellReadError.PermissionDenied
                else CellReadError.NoCell
            )
        } ?: emptyList()
        return snapshotOf(tm, cells)
    }

    private fun snapshotOf(tm: TelephonyManager, cells: List<CellInfo>): CellSnapshot {
        // Blank operator strings are stored as null.
        val operatorName = tm.networkOperatorName?.takeIf { it.isNotBlank() }
        val operatorNumeric = tm.networkOperator?.takeIf { it.isNotBlank() }
        // If reading the data network type throws, the field is left null.
        val dataNetworkType = runCatching { tm.dataNetworkType }.getOrNull()
            ?.let(NetworkTypeNames::of)

        val serving = CellInfoMapper.findServing(cells)
        val servingCell = serving?.let(CellInfoMapper::map)
        // error is NoCell whenever no serving cell was mapped, even if neighbors were found.
        return CellSnapshot(
            operatorName = operatorName,
            operatorNumeric = operatorNumeric,
            dataNetworkType = dataNetworkType,
            serving = servingCell,
            neighbors = CellInfoMapper.mapNeighbors(cells, serving),
            error = if (servingCell == null) CellReadError.NoCell else null,
        )
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 2_000L
        /**
         * Fresh cell info callbacks run on Default dispatcher threads, not the main thread.
         */
        val CELL_INFO_EXECUTOR = Dispatchers.Default.asExecutor()
        val NO_OP: () -> Unit = {}
    }
}
