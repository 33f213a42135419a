package com.welbeno.netz.telephony

import android.os.SystemClock
import com.welbeno.netz.data.celldb.CellKey

/**
 * Alles, was die Antenne gerade wahrnimmt — eine einzelne Messung, keine History.
 * Dasselbe Modell für 2G, 3G, 4G und 5G.
 *
 * Einheit aller Pegel in dbm: dBm (dB relativ zu 1 mW). Negativer Wert, größer
 * (näher an 0) = stärker: -60 ist stärker als -70.
 */
data class CellSnapshot(
    val operatorName: String?,
    val operatorNumeric: String?,
    val dataNetworkType: String?,
    val serving: ServingCell?,
    val neighbors: List<NeighborCell>,
    val error: CellReadError?,
) {
    /**
     * Computed from neighbors on every read, so it always matches the list, and is 0 when none are
     * seen.
     */
    val neighborCount: Int get() = neighbors.size

    /** Kennung der bevorzugten Zelle für die Datenbank; null ohne vollständige Kennung. */
    val servingKey: CellKey? get() = serving?.let(CellKey::fromServingCell)

    /** Ländercode (MCC) der bevorzugten Zelle; null ohne Zelle oder ohne numerischen MCC. */
    val mcc: Int? get() = serving?.mcc?.toIntOrNull()

    /** Entfernung zum Mast aus dem Timing Advance der bevorzugten Zelle. */
    fun taDistance(): TaDistance? = serving?.taDistance

    /**
     * Messpunkt für den Verlauf, gestempelt mit [SystemClock.elapsedRealtime]. Ohne Zelle fehlt
     * der dBm-Wert, der Verlauf zeigt dort eine Lücke.
     */
    val signalSample: SignalSample
        get() = SignalSample(SystemClock.elapsedRealtime(), serving?.dbm, serving?.cellMarker)

    companion object {
        val Empty = CellSnapshot(null, null, null, null, emptyList(), null)
    }
}

/** Ländercode (MCC) des Snapshots, siehe [CellSnapshot.mcc]. */
fun currentMcc(snapshot: CellSnapshot): Int? = snapshot.mcc
