/*
 * Renders two home-screen cards in Jetpack Compose: a task row that summarises a TaskRow's lead,
 * due time and type, and a collapsible phone-check card. The task card only reports taps back
 * through its callbacks, and the caller decides what opening a lead or completing a task does. The
 * diagnostics card keeps its own expanded flag and re-queries Diagnostics for permission checks
 * and the last crash whenever that flag flips. Its summary text, icon and details all come from
 * that snapshot. Copying the report and dismissing a crash go straight to Diagnostics instead of
 * through callbacks.
 */
package com.taltevio.callsync.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.taltevio.callsync.data.CallReader
import com.taltevio.callsync.data.Diagnostics
import com.taltevio.callsync.net.TaskRow
import kotlin.text.take

/**
 * The whole card is clickable only when the task has a lead, so tasks without one ignore taps on
 * the card body.
 */
@Composable
fun TaskCard(
    task: TaskRow,
    canComplete: Boolean,
    onOpenLead: () -> Unit,
    onComplete: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clickable(enabled = task.lead != null) { onOpenLead() },
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.bodyLarge)
                val due = task.dueAt
                // A null dueAt gives "no due date"; any other value is passed to friendlyTime and
                // prefixed with "due".
                val dueLabel = if (due == null) "no due date" else "due ${friendlyTime(due)}"
                // listOfNotNull drops a missing lead name or type name, so a task with a lead and
                // no type reads "lead name · due …" with no dangling separator.
                val meta = listOfNotNull(task.lead?.name, dueLabel, task.typeName)
                    .joinToString(" · ")
                // dueAt is compared with System.currentTimeMillis(), so it is treated as epoch
                // milliseconds. The check runs only during composition, so the error colour
                // appears only on a later recomposition after the deadline passes.
                val overdue = due != null && due < System.currentTimeMillis()
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (overdue) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // This line explains why a form task has no Done button, since the trailing slot
                // below hides it for these tasks.
                if (task.needsForm) {
                    Text(
                        "Opens a form — complete on the website",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // Done appears only when completion is allowed and the task needs no form. Otherwise a
            // chevron is shown if there is a lead, and nothing if there is not. The chevron
            // repeats the card's own click action.
            if (canComplete && !task.needsForm) {
                OutlinedButton(onClick = { onComplete() }) { Text("Done") }
            } else if (task.lead != null) {
                IconButton(onClick = { onOpenLead() }) {
                    Icon(Icons.Default.ChevronRight, contentDescription = "Open lead")
                }
            }
        }
    }
}

@Composable
fun DiagnosticsCard(syncMessage: String, onFixPermissions: () -> Unit) {
    val context = LocalContext.current
    // The flag lives only in this composition, so the card starts collapsed again whenever it
    // re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Re-read the checks each time the card is toggled so they reflect current settings.
    val items = remember(expanded) { Diagnostics.items(context) }
    // The all-clear state requires zero failing checks and no recorded crash. Both the summary
    // colour and the header icon test exactly that pair.
    val missing = items.count { !it.ok }
    // Keyed on expanded like items, so a crash recorded while the card stays open or closed is not
    // shown until the card is toggled.
    val lastCrash = remember(expanded) { Diagnostics.lastCrash(context) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clickable { expanded = !expanded },
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Phone check", style = MaterialTheme.typography.titleSmall)
                    Text(
                        when {
                            lastCrash != null -> "The app closed unexpectedly last time — tap to see why"
                            missing == 0 -> "Everything the app needs is allowed"
                            else -> "$missing setting${if (missing == 1) "" else "s"} need attention"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (missing == 0 && lastCrash == null) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                    )
                }
                Icon(
                    if (missing == 0 && lastCrash == null) Icons.Default.CheckCircle
                    else Icons.Default.Cancel,
                    contentDescription = null,
                    tint = if (missing == 0 && lastCrash == null) {
                        Green
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
            }

            // The per-check list, sync status, errors and actions are composed only while
            // expanded.
            if (expanded) {
                Spacer(Modifier.height(10.dp))
                items.forEach { item ->
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (item.ok) Icons.Default.CheckCircle else Icons.Default.Cancel,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (item.ok) Green else MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(item.label, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text(
                    "Sync: $syncMessage",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // lastError is read directly rather than remembered, so it shows whatever value
                // CallReader holds at each recomposition.
                CallReader.lastError?.let {
                    Text(
                        "Call log: $it",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                lastCrash?.let {
                    // Only the first 400 characters of the crash text are displayed, which keeps a
                    // long trace from stretching the card.
                    Text(
                        it.take(400),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                Row(verticalAlignment = Alignment.Top) {
                    // Fix permissions is offered only when at least one check fails.
                    if (missing > 0) {
                        TextButton(onClick = onFixPermissions) { Text("Fix permissions") }
                    }
                    // The report is built from the current sync message at the moment of the tap.
                    // If the clipboard service is unavailable the safe call skips copying, but the
                    // toast is still shown.
                    TextButton(onClick = {
                        val report = Diagnostics.report(context, syncMessage)
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("Acme check", report))
                        Toast.makeText(context, "Copied — paste it to your admin", Toast.LENGTH_SHORT).show()
                    }) { Text("Copy report") }
                    if (lastCrash != null) {
                        // Clearing the crash and then collapsing changes the remember key. That
                        // reloads lastCrash and items, so the crash message disappears from the
                        // summary.
                        TextButton(onClick = {
                            Diagnostics.clearCrash(context)
                            expanded = false
                        }) { Text("Dismiss") }
                    }
                }
            }
        }
    }
}
