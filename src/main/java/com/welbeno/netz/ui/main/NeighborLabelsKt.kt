@file:JvmName("NeighborLabelsKt")

package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.NeighborCell
import com.welbeno.netz.telephony.RadioBands
import com.welbeno.netz.telephony.SignalQuality
import com.welbeno.netz.telephony.measuredQuality

/**
 * Display labels for neighbour rows: each neighbour's own [RadioBands] tech-plus-band-frequency name,
 * deduplicated among the list — every label that occurs more than once gets a numeric ` (N)` suffix in
 * list order, so the first two colliding labels read `… (1)` and `… (2)`.
 */
fun neighborLabels(neighbors: List<NeighborCell>): List<String> {
    val base = neighbors.map(::neighborLabel)
    // Counting first lets a label that occurs once stay bare; only repeated labels get numbered.
    val occurrences = base.groupingBy { it }.eachCount()
    val used = mutableMapOf<String, Int>()
    return base.map { label ->
        if (occurrences.getValue(label) == 1) {
            label
        } else {
            // Numbering starts at 1 per label and follows list order: [A, B, A] gives A (1), B, A
            // (2).
            val n = (used[label] ?: 0) + 1
            used[label] = n
            "$label ($n)"
        }
    }
}

/** Convenience over [neighborLabels] for detail-tagged rows. */
fun neighborLabelsOfDetails(neighbors: List<NeighborDetails>): List<String> =
    neighborLabels(neighbors.map { it.neighbor })

/**
 * A neighbour's display name: its tech label plus the primary band's name with frequency when the band
 * is known; otherwise just the tech.
 */
fun neighborLabel(neighbor: NeighborCell): String {
    val band =
        RadioBands.primaryBand(neighbor.generation, neighbor.bands)
            ?.let { RadioBands.nameWithFrequency(neighbor.generation, it) }
    // A null band leaves just the tech label, with no trailing separator.
    return listOfNotNull(neighbor.generation.label, band).joinToString(" \u00b7 ")
}

/** A neighbour's signal quality word to display; [SignalQuality.None] is shown as Poor. */
fun neighborQualityLabel(quality: SignalQuality): String =
    if (quality == SignalQuality.None) SignalQuality.Poor.label else quality.label

/**
 * Whether any neighbour's own measured signal quality outranks the serving cell's [serving].
 * `false` when no serving quality exists.
 */
fun neighborOutranksServing(
    neighbors: List<NeighborDetails>,
    serving: SignalQuality?,
): Boolean {
    serving ?: return false
    return neighbors.any {
        val own = measuredQuality(it.neighbor.dbm, it.neighbor.level)
        // Rank comes from enum declaration order; a neighbour with no measurable quality never
        // counts.
        own != null && own.ordinal > serving.ordinal
    }
}

/**
 * A neighbour's on-air technical identity for display: its physical ID and channel number, each with
 * its label ([NeighborCell.physicalIdLabel]/[NeighborCell.arfcnLabel]). Null when neither is known.
 */
fun neighborTechnicalId(neighbor: NeighborCell): String? {
    val phys =
        neighbor.physicalId?.let { id -> neighbor.physicalIdLabel?.let { "$it $id" } }
    val chan = neighbor.arfcn?.let { "${neighbor.arfcnLabel} $it" }
    val line = listOfNotNull(phys, chan).joinToString(" \u00b7 ")
    // With both parts missing the join is empty, which is returned as null.
    return line.ifEmpty { null }
}
