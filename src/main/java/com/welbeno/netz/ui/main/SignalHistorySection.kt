/*
 * Renders a two-minute signal-strength history as a labelled line chart with a stability verdict
 * beneath it, fed by a StateFlow of SignalHistory. SignalHistorySection collects the flow and
 * derives the stability and a dBm scale once per recomposition. It passes both to the axis labels
 * and to SignalChart, so they agree on the same bounds. SignalChart maps sample times and levels
 * to canvas coordinates, then draws the frame, the cell-change markers and the signal line in that
 * order, so the line paints over the markers. The same history and stability also build the
 * chart's accessibility description.
 */
package com.welbeno.netz.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welbeno.netz.telephony.SignalHistory
import com.welbeno.netz.telephony.SignalSample
import com.welbeno.netz.telephony.SignalStability
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Shared by the axis label column and the canvas, so the top and bottom labels line up with the
 * chart's edges.
 */
private const val CHART_HEIGHT_DP = 96

private const val AXIS_WIDTH_DP = 60

private const val LINE_STROKE_DP = 2f

private const val MARKER_STROKE_DP = 1.5f

private const val FRAME_STROKE_DP = 1f

private const val DOT_RADIUS_DP = 2f

private const val DASH_SEGMENT_DP = 3f

/**
 * Smallest allowed distance between the y-axis top and bottom, which also keeps the divisor in yAt
 * above zero.
 */
private const val MIN_SCALE_SPAN_DB = 10

/**
 * Granularity to which the axis bounds are rounded, and the amount by which dbmScale widens them.
 */
private const val SCALE_STEP_DB = 5

/**
 * Alpha applied to the marker colour so the dashed cell-change lines stay visually behind the
 * signal line.
 */
private const val MARKER_ALPHA = 0.55f

/**
 * The signal waveform of the last two minutes as a canvas line chart.
 *
 * The x-axis spans the 120 seconds up to the newest sample and the y-axis the visible
 * signal range, so a stable connection looks flat and a wandering one draws a
 * waveform. Cell changes appear as vertical markers.
 */
@Composable
fun SignalHistorySection(
    historyState: StateFlow<SignalHistory>,
    modifier: Modifier = Modifier,
) {
    val history by historyState.collectAsStateWithLifecycle()
    // With no samples the whole section, title included, is left out; this also means SignalChart
    // can call samples.last() on a list with at least one element.
    if (history.samples.isEmpty()) return

    val stability = history.stability()
    // Computed here rather than inside the chart, so the axis labels and yAt use the same bounds.
    val scale = history.dbmScale()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Signal-Verlauf")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .height(CHART_HEIGHT_DP.dp)
                    .width(AXIS_WIDTH_DP.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // When scale is null both labels become empty strings, and SpaceBetween keeps the
                // column at chart height with nothing shown.
                AxisLabel(scale?.let { "${it.top} dBm" })
                AxisLabel(scale?.let { "${it.bottom} dBm" })
            }
            SignalChart(
                history = history,
                scale = scale,
                stability = stability,
                modifier = Modifier
                    .weight(1f)
                    .height(CHART_HEIGHT_DP.dp),
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "letzte 2 Minuten",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = stability.label,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stability.explanation,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The same condition also appends a short sentence to the chart's accessibility
            // description.
            if (history.hasFrequentCellChanges()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "Häufige Zellwechsel — das Gerät springt zwischen mehreren Masten " +
                        "hin und her. Jeder Wechsel hält die Datenverbindung kurz an; genau das " +
                        "steckt meist hinter „alle paar Minuten ist es weg“. Ein Ortswechsel von " +
                        "wenigen Metern beendet das oft, weil dann ein Mast klar überwiegt.",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun SignalChart(
    history: SignalHistory,
    scale: DbmScale?,
    stability: SignalStability,
    modifier: Modifier = Modifier,
) {
    val lineColor = MaterialTheme.colorScheme.primary
    val frameColor = MaterialTheme.colorScheme.outlineVariant
    val markerColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = MARKER_ALPHA)
    val description = chartDescription(history, stability)

    Canvas(modifier = modifier.semantics { contentDescription = description }) {
        drawFrame(frameColor)
        // A null scale means no level was measured, so only the two frame lines appear.
        if (scale == null) return@Canvas

        // The window covers the 120 seconds before the newest sample.
        val windowStart = history.samples.last().elapsedMillis - SignalHistory.WINDOW_MILLIS

        // Maps a timestamp linearly onto the width, with windowStart at 0 and the newest sample at
        // size.width. A sample half a window older than the newest lands at width / 2.
        fun xAt(millis: Long): Float =
            size.width * ((millis - windowStart).toFloat() / SignalHistory.WINDOW_MILLIS)

        // Maps a level onto the height, with scale.top at 0 and scale.bottom at size.height. With
        // a -85/-95 scale, -90 dBm lands at height / 2.
        fun yAt(dbm: Int): Float =
            size.height * ((scale.top - dbm).toFloat() / (scale.top - scale.bottom))

        // Markers are drawn first so the signal line paints over them where they cross.
        drawCellChangeMarkers(history.cellChangeMarkers, ::xAt, markerColor)
        drawSignalLine(history.samples, ::xAt, ::yAt, lineColor)
    }
}

/**
 * Draws only the top and bottom edges; the chart has no side borders.
 */
private fun DrawScope.drawFrame(color: Color) {
    val stroke = FRAME_STROKE_DP.dp.toPx()
    drawLine(
        color = color,
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = stroke,
    )
    drawLine(
        color = color,
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = stroke,
    )
}

private fun DrawScope.drawCellChangeMarkers(
    markers: List<Long>,
    xAt: (Long) -> Float,
    color: Color,
) {
    // Returning early skips building the dash effect when there is nothing to draw.
    if (markers.isEmpty()) return
    val segment = DASH_SEGMENT_DP.dp.toPx()
    // Equal on and off lengths give a pattern of 3 dp drawn, then 3 dp skipped.
    val dash = PathEffect.dashPathEffect(floatArrayOf(segment, segment), 0f)
    val stroke = MARKER_STROKE_DP.dp.toPx()
    for (marker in markers) {
        val x = xAt(marker)
        drawLine(
            color = color,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = stroke,
            pathEffect = dash,
        )
    }
}

/**
 * Draws the measured signal as a line, breaking it wherever the sample is
 * unmeasured so dropped connectivity shows as a gap rather than a connecting line.
 * A lone measured sample between two gaps is drawn as a dot.
 */
private fun DrawScope.drawSignalLine(
    samples: List<SignalSample>,
    xAt: (Long) -> Float,
    yAt: (Int) -> Float,
    color: Color,
) {
    val path = Path()
    // pendingStart holds the first point of the current unbroken run, and pendingPoints counts
    // that run's points; both are reset at every gap.
    var pendingStart: Offset? = null
    var pendingPoints = 0

    // Closes the current run. A run of one point only has a moveTo in the path, which a stroke
    // renders as nothing, so that point is drawn as a circle instead.
    fun flush() {
        val startPoint = pendingStart
        if (startPoint != null && pendingPoints == 1) {
            drawCircle(color = color, radius = DOT_RADIUS_DP.dp.toPx(), center = startPoint)
        }
        pendingStart = null
        pendingPoints = 0
    }

    for (sample in samples) {
        val dbm = sample.dbm
        // An unmeasured sample ends the current run, so the next measured sample starts a new
        // subpath with moveTo rather than being joined to the previous one by lineTo.
        if (dbm == null) {
            flush()
            continue
        }
        val point = Offset(xAt(sample.elapsedMillis), yAt(dbm))
        if (pendingStart == null) {
            path.moveTo(point.x, point.y)
            pendingStart = point
            pendingPoints = 1
        } else {
            path.lineTo(point.x, point.y)
            pendingPoints++
        }
    }
    // Closes the final run, which no null sample followed, so a lone last point still gets its
    // dot.
    flush()

    val stroke = Stroke(width = LINE_STROKE_DP.dp.toPx())
    // All runs share one Path and are stroked in a single call, after any dots have already been
    // drawn.
    drawPath(path = path, color = color, style = stroke)
}

@Composable
private fun AxisLabel(text: String?) {
    Text(
        text = text ?: "",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The accessible summary of the chart: the current level plus the stability verdict,
 * followed by the same explanation shown beside the canvas.
 */
private fun chartDescription(history: SignalHistory, stability: SignalStability): String {
    // Null both for an empty list and for a last sample without a level; either case yields the
    // "no cell connected" sentence.
    val current = history.samples.lastOrNull()?.dbm
    return buildString {
        append("Signalverlauf der letzten 2 Minuten. ")
        if (current != null) {
            append("Aktuell $current dBm. ")
        } else {
            append("Aktuell keine Zelle verbunden. ")
        }
        append(stability.label)
        append(". ")
        append(stability.explanation)
        if (history.hasFrequentCellChanges()) {
            append(" Häufige Zellwechsel im Zeitraum.")
        }
    }
}

/**
 * Derives the chart's y-axis from the visible signal range, rounded to 5 dBm steps and
 * widened to a minimum of 10 dB. Returns null when no level was measured.
 */
private fun SignalHistory.dbmScale(): DbmScale? {
    val observedMin = minDbm ?: return null
    val observedMax = maxDbm ?: return null
    // Rounds outward to multiples of 5: floor for the bottom and ceil for the top keep every
    // observed level inside the bounds.
    var bottom = (floor(observedMin / SCALE_STEP_DB.toFloat()) * SCALE_STEP_DB).toInt()
    var top = (ceil(observedMax / SCALE_STEP_DB.toFloat()) * SCALE_STEP_DB).toInt()
    // Each pass widens the span by one step on the side with less headroom, lowering the bottom on
    // ties. For example, min -93 and max -91 round to -95 and -90. Headroom is 2 below and 1
    // above, so the top rises to -85 and the span reaches 10. Equal min and max of -100 start at
    // -100/-100, then the bottom drops to -105, then the top rises to -95.
    while (top - bottom < MIN_SCALE_SPAN_DB) {
        if (observedMin - bottom <= top - observedMax) {
            bottom -= SCALE_STEP_DB
        } else {
            top += SCALE_STEP_DB
        }
    }
    return DbmScale(top = top, bottom = bottom)
}
