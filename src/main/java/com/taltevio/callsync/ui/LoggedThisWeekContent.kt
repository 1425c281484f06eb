/*
 * Renders the last-seven-days activity bars from a Dashboard, showing Loading when it is null and
 * a fixed message when activities is empty.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.net.Dashboard

@Composable
internal fun ColumnScope.LoggedThisWeekContent(
    data: Dashboard?,
    dashState: State<CrmViewModel.DashboardState>,
) {
    if (data == null) {
        Loading(dashState.value.loading)
        return
    }
    if (data.activities.isEmpty()) {
        Empty("Nothing logged in the last 7 days.")
        return
    }
    // maxOf throws on an empty list, which the return above rules out; counts 4, 10 and 2 give max
    // 10 for every bar.
    val max = data.activities.maxOf { it.count }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        data.activities.forEach { a ->
            HBar(label = a.name, value = a.count, max = max, color = parseHex(a.color))
        }
    }
}
