/*
 * Renders the dashboard's recent-leads card as a lazy-list item, choosing a loading view, an empty
 * message or one tappable row per recent lead. Tapping a row passes that lead's id to the view
 * model's openLead, and the trailing button calls the onOpenLeads callback. The loading flag is
 * read from dashState during composition, but the dashboard snapshot is fixed for each instance.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.net.Dashboard

internal class DashboardTabLeadsItem(
    private val dashboard: Dashboard?,
    private val onOpenLeads: () -> Unit,
    private val dashState: State<CrmViewModel.DashboardState>,
    private val crm: CrmViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard("Recent leads", "Last touched") {
            when {
                // A null dashboard wins over the loading flag: Loading is given the flag rather
                // than this branch checking it, so both flag values land here.
                dashboard == null -> Loading(dashState.value.loading)
                // dashboard is a private val, so after the null check above it is smart-cast to
                // non-null here and below.
                dashboard.recent.isEmpty() -> Empty("Your leads will appear here.")
                else -> {
                    dashboard.recent.forEachIndexed { i, l ->
                        if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { crm.openLead(l.id) }
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(l.name, parseHex(l.stageColor), size = 30)
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) gives the name column the leftover width, so long names
                            // are cut with an ellipsis instead of squeezing the time text.
                            Column(Modifier.weight(1f)) {
                                Text(l.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                StagePill(l.stageName, parseHex(l.stageColor))
                            }
                            // A lead with no lastActivityAt shows an em dash instead of a time.
                            Text(
                                l.lastActivityAt?.let { friendlyTime(it) } ?: "\u2014",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The button appears only when there is at least one lead, below all rows.
                    TextButton(onClick = onOpenLeads, modifier = Modifier.align(Alignment.End)) { Text("All leads") }
                }
            }
        }
    }
}
