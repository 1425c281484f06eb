/*
 * Renders the leads-by-stage section body from a Dashboard snapshot. A null snapshot shows Loading
 * with the view model's loading flag, and an empty byStage list shows a fixed message. Otherwise,
 * each stage becomes one Slice, and the donut and the legend read that same list, so they share
 * order and colors. A positive untouched count adds a callout below the row.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.net.Dashboard

@Composable
internal fun ColumnScope.LeadsByStageContent(
    data: Dashboard?,
    dashState: State<CrmViewModel.DashboardState>,
) {
    // Only the loading flag of DashboardState is read; any other state fields do not change this
    // branch.
    if (data == null) {
        Loading(dashState.value.loading)
        return
    }
    if (data.byStage.isEmpty()) {
        Empty("No leads are assigned to you yet.")
        return
    }
    val slices = data.byStage.map { Slice(it.name, it.count, parseHex(it.color)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        DonutChart(slices, content = {
            DonutCenter(data)
        })
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the legend whatever width is left after the donut and the 16 dp spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // keep the legend compact; show top 6 + remainder
            slices.take(6).forEach { s ->
                LegendRow(color = s.color, label = s.label, value = s.value.toString())
            }
            // For example, 9 stages list the first 6 and then "+3 more", while exactly 6 stages
            // add no extra line.
            if (slices.size > 6) {
                Text(
                    "+${slices.size - 6} more",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // A zero or negative untouched count shows no callout.
    if (data.untouched > 0) {
        Spacer(Modifier.height(8.dp))
        Text(
            "${data.untouched} not contacted yet",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
