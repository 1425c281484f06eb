/*
 * Shows a list of tasks for one status filter, chosen from a row of chips and driven by the tasks
 * and home state of CrmViewModel. The first composition, a chip tap and Retry all go through
 * crm.loadTasks, and the results come back through the tasks state, which recomposes the screen.
 * The body shows one of four views, checked in order: a spinner, an error with retry, an empty
 * message for the filter, or the list of TaskCards. Each card hands its open and complete actions
 * back to the view model.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each pair is a status key passed to loadTasks and compared with tasks.status, plus its chip
 * label. List order is the order the chips appear in.
 */
private val FILTERS = listOf(
    "TODAY" to "Due today",
    "OVERDUE" to "Overdue",
    "UPCOMING" to "Upcoming",
    "OPEN" to "All open",
)

/**
 * The Tasks tab: a filterable list of tasks.
 *
 * A task with a linked lead opens that lead; a lead-less task still shows here
 * but opens nothing.
 */
@Composable
fun TasksTab(crm: CrmViewModel) {
    val tasks by crm.tasks.collectAsState()
    // Home state is read here only to decide whether cards may be completed.
    val home by crm.home.collectAsState()

    // Reload the current filter when the tab is first composed.
    LaunchedEffect(Unit) { crm.loadTasks(tasks.status) }

    Column(Modifier.fillMaxSize()) {
        // --- status filter chips --------------------------------------------
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the chip that is already selected still calls loadTasks, so it reloads that
            // filter.
            FILTERS.forEach { (key, label) ->
                FilterChip(
                    selected = tasks.status == key,
                    onClick = { crm.loadTasks(key) },
                    label = { Text(label) },
                )
            }
        }

        when {
            // The spinner shows only when nothing is loaded yet. A reload with rows already
            // present keeps the old list visible.
            tasks.loading && tasks.rows.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp))
            }

            // Errors are checked before empty rows, so an error replaces any rows already loaded.
            tasks.error != null -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(tasks.error!!, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { crm.loadTasks(tasks.status) }) { Text("Retry") }
            }

            // The else branch covers TODAY and any status not listed above.
            tasks.rows.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The empty message depends on the active filter.
                val message = when (tasks.status) {
                    "OVERDUE" -> "Nothing overdue. Well done."
                    "UPCOMING" -> "No upcoming tasks."
                    "OPEN" -> "No open tasks."
                    else -> "Nothing due today."
                }
                Text(
                    message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            else -> LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id lets Compose keep each card's state when rows reorder or reload.
                // canComplete is true when me is null; it is false only when canEditTasks is
                // exactly false.
                items(tasks.rows, key = { it.id }) { row ->
                    TaskCard(
                        task = row,
                        // Editing is allowed unless the loaded profile forbids it.
                        canComplete = home.me?.canEditTasks != false,
                        onOpenLead = { row.lead?.let { crm.openLead(it.id) } },
                        onComplete = { crm.completeTask(row) },
                    )
                }
                // Adds a trailing gap so the last card does not sit flush with the bottom edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}
