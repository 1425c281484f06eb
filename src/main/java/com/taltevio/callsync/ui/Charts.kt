/*
 * Draws small charts straight onto a Compose Canvas: vertical bars with a second series over them,
 * a ring with content in its centre, a single horizontal fill bar, a legend line and a stacked
 * proportion bar. Each composable reads its theme colours before entering the Canvas lambda. It
 * then scales its values against a maximum or total that is clamped or checked first, so empty or
 * zero data never divides by zero. BarPoint and Slice supply the values, labels and colours.
 * Nothing is shared between the composables, and each redraws only from its arguments.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/*
 * Canvas charts for small data sets, with no chart library; colours and rounding follow the theme.
 */

/**
 * Rounded bar chart.
 * The `secondary` value is drawn over the primary bar, in the same place.
 */
@Composable
fun BarChart(
    points: List<BarPoint>,
    primaryColor: Color,
    secondaryColor: Color,
    modifier: Modifier = Modifier,
    heightDp: Int = 120,
) {
    // Only primary values set the scale, floored at 1, so an empty list or all-zero values still
    // give a finite height; secondary bars use the same scale.
    val maxV = points.maxOfOrNull { it.value }?.coerceAtLeast(1) ?: 1
    // Theme colours are read here because MaterialTheme cannot be used inside the non-composable
    // draw lambda.
    val grid = MaterialTheme.colorScheme.outlineVariant
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().height(heightDp.dp)) {
            // Each point gets an equal slot, and the bar is half the slot but capped at 28dp; with
            // a width of 300px and 6 points, the slot is 50px and the bar at most 25px.
            val slot = size.width / points.size.coerceAtLeast(1)
            val barW = minOf(slot * 0.5f, 28.dp.toPx())
            val radius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
            // All heights are measured up from this baseline, which sits 1dp above the bottom
            // edge.
            val baseY = size.height - 1.dp.toPx()

            // Horizontal grid lines (0/33/66/100%)
            for (i in 1..3) {
                // For i = 1, 2 and 3 this gives y at 2/3, 1/3 and 0 of baseY; with baseY = 120
                // that is 80, 40 and 0.
                val y = baseY - baseY * i / 3f
                drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            }
            drawLine(grid, Offset(0f, baseY), Offset(size.width, baseY), strokeWidth = 1.5f)

            // leftX centres the bar in its slot; for i = 2, a slot of 50 and a bar of 25 it is 100
            // + 12.5 = 112.5.
            points.forEachIndexed { i, bp ->
                val leftX = i * slot + (slot - barW) / 2f

                // Primary value bar
                val pH = (baseY * bp.value / maxV)
                // A zero or negative height draws nothing.
                if (pH > 0f) {
                    drawRoundRect(
                        primaryColor,
                        topLeft = Offset(leftX, baseY - pH),
                        size = Size(barW, pH),
                        cornerRadius = radius,
                    )
                }
                // Secondary value bar, drawn over it in the same place
                val sH = (baseY * bp.secondary / maxV)
                // The secondary bar is drawn after the primary one, so it covers the primary's
                // lower part when smaller and hides it completely when taller.
                if (sH > 0f) {
                    drawRoundRect(
                        secondaryColor,
                        topLeft = Offset(leftX, baseY - sH),
                        size = Size(barW, sH),
                        cornerRadius = radius,
                    )
                }
            }
        }
        // Label row: the same equal widths as the canvas slots, centred.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // weight(1f) splits the row evenly, matching the canvas slots, so label i sits under
            // bar i.
            points.forEach { bp ->
                Text(
                    bp.label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Ring (donut) chart, with [content] drawn over its centre.
 */
@Composable
fun DonutChart(
    slices: List<Slice>,
    modifier: Modifier = Modifier,
    sizeDp: Int = 132,
    strokeDp: Int = 18,
    content: @Composable () -> Unit = {},
) {
    // The total is floored at 1 so that an empty or zero-sum list does not divide by zero.
    val total = slices.sumOf { it.value }.coerceAtLeast(1)
    val track = MaterialTheme.colorScheme.surfaceVariant
    Box(modifier.size(sizeDp.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(sizeDp.dp)) {
            val stroke = Stroke(strokeDp.dp.toPx(), cap = StrokeCap.Butt)
            val inset = strokeDp.dp.toPx() / 2f
            // The stroke is centred on the arc path, so shrinking the bounds by one stroke width
            // and offsetting by half keeps the whole ring inside the canvas.
            val arcSize = Size(size.width - strokeDp.dp.toPx(), size.height - strokeDp.dp.toPx())
            val topLeft = Offset(inset, inset)
            // An empty list draws only the full track ring; a non-empty list whose values are all
            // zero draws nothing.
            if (slices.isEmpty()) {
                drawArc(track, 0f, 360f, false, topLeft = topLeft, size = arcSize, style = stroke)
                return@Canvas
            }
            // A 2-degree gap separates slices; a single slice gets none so its ring can close
            // fully.
            val gap = if (slices.size > 1) 2f else 0f
            // -90 degrees is twelve o'clock, and the slices run clockwise from there.
            var start = -90f
            slices.forEach { s ->
                val sweep = 360f * s.value / total
                // Values 3 and 1 give sweeps of 270 and 90, drawn from -89 for 268 degrees and
                // from 181 for 88 degrees; a slice no wider than the gap is skipped.
                if (sweep > gap) {
                    drawArc(
                        s.color, start + gap / 2f, sweep - gap, false,
                        topLeft = topLeft, size = arcSize, style = stroke,
                    )
                }
                // start advances even for a skipped slice, so the following slices keep their
                // angles.
                start += sweep
            }
        }
        // Content in the centre of the ring
        content()
    }
}

/**
 * Horizontal bar: a line with the label and the value on the right, above a filled bar.
 */
@Composable
fun HBar(label: String, value: Int, max: Int, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                value.toString(), style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(3.dp))
        val track = MaterialTheme.colorScheme.surfaceVariant
        Canvas(Modifier.fillMaxWidth().height(6.dp)) {
            val r = CornerRadius(3.dp.toPx(), 3.dp.toPx())
            drawRoundRect(track, size = size, cornerRadius = r)
            // A width of 200, a value of 3 and a max of 4 give a fill of 150; a max of zero or
            // less leaves only the track.
            val fill = if (max <= 0) 0f else size.width * value / max
            if (fill > 0f) drawRoundRect(color, size = size.copy(width = fill), cornerRadius = r)
        }
    }
}

/**
 * One legend line: a colour dot and a label, optionally with a value on the right.
 */
@Composable
fun LegendRow(color: Color, label: String, value: String? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Dot(color, 8)
        // fill = false lets a long label shrink to leave room for the value without stretching a
        // short one.
        Text(label, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodySmall)
        if (value != null) {
            Spacer(Modifier.width(2.dp))
            Text(value, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Stacked 100% bar: one horizontal bar split among the parts in proportion to their values.
 * A small gap separates the parts.
 */
@Composable
fun ProportionBar(parts: List<Slice>, modifier: Modifier = Modifier) {
    val total = parts.sumOf { it.value }
    val track = MaterialTheme.colorScheme.surfaceVariant
    Canvas(modifier.fillMaxWidth().height(8.dp)) {
        val r = CornerRadius(4.dp.toPx(), 4.dp.toPx())
        drawRoundRect(track, size = size, cornerRadius = r)
        // The track is always drawn, so a zero total shows an empty bar.
        if (total <= 0) return@Canvas
        val gap = 2.dp.toPx()
        var x = 0f
        parts.forEach { s ->
            val w = size.width * s.value / total
            // Each part's share w includes its trailing gap; with a width of 300 and values 1 and
            // 2, the parts are drawn at 0 and 100 with widths of 100 − gap and 200 − gap.
            if (w > gap) {
                drawRoundRect(
                    s.color, topLeft = Offset(x, 0f), size = Size(w - gap, size.height),
                    cornerRadius = r,
                )
            }
            // x advances even for a part too narrow to draw, so the parts after it stay in place.
            x += w
        }
    }
}
