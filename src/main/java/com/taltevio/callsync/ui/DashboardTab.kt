package com.taltevio.callsync.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.net.Dashboard

/** The permissions the dashboard reacts to. */
data class PermissionState(val hasCallLog: Boolean)

/** Home tab: greeting and check-in, today's figures, charts, tasks and recent leads. */
@Composable
fun DashboardTab(
    crm: CrmViewModel,
    hasCallLog: Boolean,
    onRequestPermission: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenLeads: () -> Unit,
) {
    val context = LocalContext.current
    val home = crm.home.collectAsState()
    val dash = crm.dashboard.collectAsState()
    val permissionState = rememberUpdatedState(PermissionState(hasCallLog))
    val checkedIn = home.value.me?.checkedInAt != null
    // Bottom padding keeps the last card clear of the "+ Lead" button.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 16.dp, bottom = 88.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DashboardTabContentLambda(
            checkedIn, home, crm, crm::toggleAttendance, context, permissionState, dash.value.data,
            onRequestPermission, crm::refreshHome,
        )(this)
        item {
            SectionCard("Tasks") {
                val d = dash.value.data
                Text(
                    if (d == null) "—" else "${d.tasksOpen} open · ${d.tasksOverdue} overdue",
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = onOpenTasks, modifier = Modifier.align(Alignment.End)) { Text("All tasks") }
            }
        }
        item { with(DashboardTabLeadsItem(dash.value.data, onOpenLeads, dash, crm)) { Content() } }
    }
}

/**
 * The dashboard list above the tasks and recent leads. The State arguments are read inside the
 * items, so the list follows them. [checkedIn] and [onToggleAttendance] are served by
 * HomeHeaderItem, which reads them from [home] and [model] itself.
 */
fun dashboardTabContent(
    checkedIn: Boolean,
    home: State<CrmViewModel.HomeState>,
    model: CrmViewModel,
    onToggleAttendance: () -> Unit,
    context: Context,
    permissionState: State<PermissionState>,
    dashboard: Dashboard?,
    onRequestPermission: () -> Unit,
    onRefresh: () -> Unit,
    scope: LazyListScope,
) = with(scope) {
    item { HomeHeaderItem(home, model)(this) }
    if (!permissionState.value.hasCallLog) item { PermissionItem(onRequestPermission)(this) }
    home.value.error?.let { error ->
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onRefresh) { Text("Retry") }
            }
        }
    }
    item {
        // Calls come from the dashboard; follow-ups and new leads from me.
        val today = home.value.me?.today
        SectionCard("Today") {
            Row {
                Figure("Calls", dashboard?.callsToday)
                Figure("Connected", dashboard?.connectedToday)
                Figure("This week", dashboard?.callsWeek)
            }
            Spacer(Modifier.height(12.dp))
            Row {
                Figure("Follow-ups", today?.followUpsToday)
                Figure("Overdue", today?.followUpsOverdue)
                Figure("New leads", today?.newToday)
            }
        }
    }
    if (dashboard != null) {
        item {
            SectionCard("Calls by day", "Connected over total") {
                val primary = MaterialTheme.colorScheme.primary
                BarChart(
                    dashboard.callsByDay.map { BarPoint(it.label, it.total, it.connected) },
                    primaryColor = primary.copy(alpha = 0.3f),
                    secondaryColor = primary,
                )
            }
        }
        item {
            SectionCard("Call directions") {
                val parts = listOf(
                    Slice("Incoming", dashboard.incoming, Color(0xFF2563EB)),
                    Slice("Outgoing", dashboard.outgoing, Green),
                    Slice("Missed", dashboard.missed, Color(0xFFDC2626)),
                )
                ProportionBar(parts)
                Spacer(Modifier.height(10.dp))
                parts.forEach { LegendRow(it.color, it.label, it.value.toString()) }
            }
        }
    }
    item { LeadsByStageItem(dashboard, model.dashboard.collectAsState()) }
    item { LoggedThisWeekItem(dashboard, model.dashboard.collectAsState()) }
    item {
        val status by remember { Prefs(context).status }.collectAsState(initial = null)
        DiagnosticsCard(status?.message.orEmpty().ifBlank { "Waiting for the first sync" }, onRequestPermission)
    }
}

/** One figure: a big number over its label; a dash until it has loaded. */
@Composable
private fun RowScope.Figure(label: String, value: Int?) {
    Column(Modifier.weight(1f)) {
        Text(value?.toString() ?: "—", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
