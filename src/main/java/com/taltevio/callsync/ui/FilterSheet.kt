package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltevio.callsync.net.Me

/**
 * Leads filter dialog: quick filter, stage, owner, source and the custom field options from me.
 * Picks are held here until Apply; Clear drops every filter. Both close the dialog.
 */
@Composable
fun FilterSheet(
    me: Me?,
    state: CrmViewModel.LeadsState,
    onDismiss: () -> Unit,
    onApply: (String, String?, String?, String?, Map<String, List<String>>) -> Unit,
    onClear: () -> Unit,
) {
    var filter by remember { mutableStateOf(state.filter) }
    var stageId by remember { mutableStateOf(state.stageId) }
    var ownerId by remember { mutableStateOf(state.ownerId) }
    var sourceId by remember { mutableStateOf(state.sourceId) }
    var fields by remember { mutableStateOf(state.fieldFilters) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Filters") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Tapping the picked chip again unpicks it ("all" for the quick filter).
                FilterGroup("Quick filter", me?.quickFilters.orEmpty().map { it.key to it.label }, { it == filter }) {
                    filter = if (filter == it) "all" else it
                }
                FilterGroup("Stage", me?.stages.orEmpty().map { it.id to it.name }, { it == stageId }) {
                    stageId = if (stageId == it) null else it
                }
                FilterGroup("Owner", me?.owners.orEmpty().map { it.id to it.name }, { it == ownerId }) {
                    ownerId = if (ownerId == it) null else it
                }
                FilterGroup("Source", me?.sources.orEmpty().map { it.id to it.name }, { it == sourceId }) {
                    sourceId = if (sourceId == it) null else it
                }
                // Custom fields allow several values each.
                me?.filterFields.orEmpty().forEach { field ->
                    val picked = fields[field.key].orEmpty()
                    FilterGroup(field.label, field.options.map { it.value to it.label }, { it in picked }) {
                        fields = fields + (field.key to if (it in picked) picked - it else picked + it)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onApply(filter, stageId, ownerId, sourceId, fields)
                onDismiss()
            }) { Text("Apply") }
        },
        dismissButton = {
            TextButton(onClick = {
                onClear()
                onDismiss()
            }) { Text("Clear") }
        },
    )
}

/** One titled row of chips (value to label); hidden when there are no options. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterGroup(
    title: String,
    options: List<Pair<String, String>>,
    selected: (String) -> Boolean,
    onToggle: (String) -> Unit,
) {
    if (options.isEmpty()) return
    Text(title, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = selected(value), onClick = { onToggle(value) }, label = { Text(label) })
        }
    }
}
