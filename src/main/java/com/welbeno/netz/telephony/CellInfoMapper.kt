/*
 * Converts Android telephony CellInfo records into the app's ServingCell and NeighborCell models
 * for NR, LTE, WCDMA and GSM. findServing picks the registered cell. map dispatches on the
 * concrete subtype to a per-generation builder, and mapNeighbors runs that same mapping on every
 * other cell and then trims each result with asNeighbor. Framework sentinels are turned into null
 * by normalize and normalizeLong, so an absent reading becomes a null field and a missing row in
 * the labelled metrics list. API level checks gate getters that only exist on newer platforms.
 */
package com.welbeno.netz.telephony

import android.os.Build
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr

object CellInfoMapper {
    /**
     * Cells are scanned in list order, so if more than one reports isRegistered, for example with
     * two SIMs, only the first counts. The result is null when no cell is registered.
     */
    fun findServing(cells: List<CellInfo>): CellInfo? = cells.firstOrNull { it.isRegistered }

    /**
     * The serving cell is excluded by reference identity, so it must be the same instance from the
     * same list, as findServing returns. Cells that map cannot handle are dropped by mapNotNull
     * instead of producing entries.
     */
    fun mapNeighbors(cells: List<CellInfo>, serving: CellInfo?): List<NeighborCell> = cells
        .filterNot { it === serving }
        .mapNotNull(::map)
        .map { it.asNeighbor() }

    /**
     * Any CellInfo subtype not matched below yields null, which callers treat as unsupported.
     */
    fun map(cellInfo: CellInfo): ServingCell? = when {
        // CellInfoNr is checked first on devices that support it; older devices see only the legacy types.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoNr -> mapNr(cellInfo)
        cellInfo is CellInfoLte -> mapLte(cellInfo)
        cellInfo is CellInfoWcdma -> mapWcdma(cellInfo)
        cellInfo is CellInfoGsm -> mapGsm(cellInfo)
        else -> null
    }

    private fun mapLte(info: CellInfoLte): ServingCell {
        val identity = info.cellIdentity
        val signal = info.cellSignalStrength
        // Timing advance is normalized once and reused for both the metric row and the model
        // field, so the two always agree.
        val timingAdvance = normalize(signal.timingAdvance)
        val linkMetrics = linkMetrics(signal.rsrq, signal.rssnr)
        // A row is added only when its value is present, so the list can be shorter than the
        // number of addMetric calls while keeping their order.
        val metrics = buildList {
            addMetric("RSRP", normalize(signal.rsrp)?.let { "$it dBm" })
            addMetric("RSRQ", linkMetrics.rsrqDb?.let { "$it dB" })
            addMetric("RSSNR", linkMetrics.snrDb?.let { "$it dB" })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The framework reports LTE bandwidth in kHz, and the integer division truncates:
                // 20000 gives "20 MHz" and 1400 gives "1 MHz".
                addMetric("Bandbreite", normalize(identity.bandwidth)?.let { "${it / 1000} MHz" })
            }
            addMetric("Timing Advance", timingAdvance?.toString())
        }
        // Bands come from getBands, which exists only from API 30 on, so older devices report an
        // empty list.
        return ServingCell(
            generation = NetworkGeneration.Lte,
            mcc = mccOf(identity),
            mnc = mncOf(identity),
            areaCodeLabel = "TAC",
            areaCode = normalize(identity.tac),
            cellIdLabel = "CI",
            cellId = normalize(identity.ci)?.toLong(),
            physicalIdLabel = "PCI",
            physicalId = normalize(identity.pci),
            arfcnLabel = "EARFCN",
            arfcn = normalize(identity.earfcn),
            bands = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) identity.bands.toList() else emptyList(),
            dbm = normalize(signal.dbm),
            level = signal.level,
            rsrqDb = linkMetrics.rsrqDb,
            snrDb = linkMetrics.snrDb,
            timingAdvance = timingAdvance,
            metrics = metrics,
        )
    }

    private fun mapNr(info: CellInfoNr): ServingCell {
        // If the identity is not a CellIdentityNr, the method returns a placeholder from unknown
        // that carries only the generation.
        val identity = info.cellIdentity as? CellIdentityNr ?: return unknown(NetworkGeneration.Nr)
        // A failed cast leaves signal null. All signal-derived fields are then null and level
        // falls back to 0.
        val signal = info.cellSignalStrength as? CellSignalStrengthNr
        // linkMetrics accepts nullable inputs, so a missing signal object yields null RSRQ and
        // SINR without extra checks.
        val linkMetrics = linkMetrics(signal?.ssRsrq, signal?.ssSinr)
        val metrics = buildList {
            addMetric("SS-RSRP", signal?.let { normalize(it.ssRsrp) }?.let { "$it dBm" })
            addMetric("SS-RSRQ", linkMetrics.rsrqDb?.let { "$it dB" })
            addMetric("SS-SINR", linkMetrics.snrDb?.let { "$it dB" })
        }
        return ServingCell(
            generation = NetworkGeneration.Nr,
            mcc = identity.mccString,
            mnc = identity.mncString,
            areaCodeLabel = "TAC",
            areaCode = normalize(identity.tac),
            cellIdLabel = "NCI",
            cellId = normalizeLong(identity.nci),
            physicalIdLabel = "PCI",
            physicalId = normalize(identity.pci),
            arfcnLabel = "NRARFCN",
            arfcn = normalize(identity.nrarfcn),
            bands = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) identity.bands.toList() else emptyList(),
            dbm = signal?.let { normalize(it.dbm) },
            level = signal?.level ?: 0,
            rsrqDb = linkMetrics.rsrqDb,
            snrDb = linkMetrics.snrDb,
            timingAdvance = null,
            metrics = metrics,
        )
    }

    /**
     * WCDMA fills no RSRQ, SNR or timing advance. The RSCP row reuses the same normalized dbm that
     * fills the dbm field.
     */
    private fun mapWcdma(info: CellInfoWcdma): ServingCell {
        val identity = info.cellIdentity
        val signal = info.cellSignalStrength
        return ServingCell(
            generation = NetworkGeneration.Wcdma,
            mcc = mccOf(identity),
            mnc = mncOf(identity),
            areaCodeLabel = "LAC",
            areaCode = normalize(identity.lac),
            cellIdLabel = "CID",
            cellId = normalize(identity.cid)?.toLong(),
            physicalIdLabel = "PSC",
            physicalId = normalize(identity.psc),
            arfcnLabel = "UARFCN",
            arfcn = normalize(identity.uarfcn),
            bands = emptyList(),
            dbm = normalize(signal.dbm),
            level = signal.level,
            rsrqDb = null,
            snrDb = null,
            timingAdvance = null,
            metrics = buildList {
                // RSCP and the dbm field come from the same value, so either both are present or
                // neither is.
                addMetric("RSCP", normalize(signal.dbm)?.let { "$it dBm" })
                addMetric("ASU", normalize(signal.asuLevel)?.toString())
            },
        )
    }

    /**
     * GSM keeps timing advance but has no RSRQ or SNR. Its RSSI row mirrors the dbm field in the
     * same way as RSCP does for WCDMA.
     */
    private fun mapGsm(info: CellInfoGsm): ServingCell {
        val identity = info.cellIdentity
        val signal = info.cellSignalStrength
        val timingAdvance = normalize(signal.timingAdvance)
        return ServingCell(
            generation = NetworkGeneration.Gsm,
            mcc = mccOf(identity),
            mnc = mncOf(identity),
            areaCodeLabel = "LAC",
            areaCode = normalize(identity.lac),
            cellIdLabel = "CID",
            cellId = normalize(identity.cid)?.toLong(),
            physicalIdLabel = "BSIC",
            physicalId = normalize(identity.bsic),
            arfcnLabel = "ARFCN",
            arfcn = normalize(identity.arfcn),
            bands = emptyList(),
            dbm = normalize(signal.dbm),
            level = signal.level,
            rsrqDb = null,
            snrDb = null,
            timingAdvance = timingAdvance,
            metrics = buildList {
                addMetric("RSSI", normalize(signal.dbm)?.let { "$it dBm" })
                addMetric("ASU", normalize(signal.asuLevel)?.toString())
                addMetric("Timing Advance", timingAdvance?.toString())
            },
        )
    }

    /**
     * The neighbor form keeps identity, channel, bands and strength, but drops the area and
     * cell-id labels, link metrics, timing advance and the metrics list.
     */
    private fun ServingCell.asNeighbor(): NeighborCell = NeighborCell(
        generation = generation,
        mcc = mcc,
        mnc = mnc,
        areaCode = areaCode,
        cellId = cellId,
        physicalIdLabel = physicalIdLabel,
        physicalId = physicalId,
        arfcnLabel = arfcnLabel,
        arfcn = arfcn,
        bands = bands,
        dbm = dbm,
        level = level,
    )

    /**
     * Generic labels are used because no identity fields could be read, and level 0 stands in for
     * an unknown signal level.
     */
    private fun unknown(generation: NetworkGeneration): ServingCell = ServingCell(
        generation = generation,
        mcc = null,
        mnc = null,
        areaCodeLabel = "TAC",
        areaCode = null,
        cellIdLabel = "ID",
        cellId = null,
        physicalIdLabel = null,
        physicalId = null,
        arfcnLabel = "ARFCN",
        arfcn = null,
        bands = emptyList(),
        dbm = null,
        level = 0,
        rsrqDb = null,
        snrDb = null,
        timingAdvance = null,
        metrics = emptyList(),
    )

    /**
     * Before API 28 only the integer getter exists. Its sentinel is normalized to null, and
     * toString drops leading zeros, so an MNC of 01 becomes "1".
     */
    private fun mccOf(id: CellIdentityLte): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else normalize(id.mcc)?.toString()

    private fun mncOf(id: CellIdentityLte): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else normalize(id.mnc)?.toString()

    private fun mccOf(id: CellIdentityWcdma): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else normalize(id.mcc)?.toString()

    private fun mncOf(id: CellIdentityWcdma): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else normalize(id.mnc)?.toString()

    private fun mccOf(id: CellIdentityGsm): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else normalize(id.mcc)?.toString()

    private fun mncOf(id: CellIdentityGsm): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else normalize(id.mnc)?.toString()

    /**
     * A null input stays null and a sentinel input becomes null. Any other value passes through
     * unchanged, in dB.
     */
    internal fun linkMetrics(rsrqRaw: Int?, snrRaw: Int?): LinkMetrics = LinkMetrics(
        rsrqDb = rsrqRaw?.let(::normalize),
        snrDb = snrRaw?.let(::normalize),
    )

    // The framework reports missing values as Int.MAX_VALUE.
    internal fun normalize(value: Int): Int? =
        if (value == CellInfo.UNAVAILABLE) null else value

    /**
     * This is the 64-bit counterpart of normalize, needed because the NR cell identity is reported
     * as a Long with its own sentinel.
     */
    internal fun normalizeLong(value: Long): Long? =
        if (value == CellInfo.UNAVAILABLE_LONG) null else value

    /**
     * A null value adds nothing, which is how absent readings are left out of the metrics list.
     */
    private fun MutableList<CellMetric>.addMetric(label: String, value: String?) {
        if (value != null) {
            add(CellMetric(label, value))
        }
    }
}
