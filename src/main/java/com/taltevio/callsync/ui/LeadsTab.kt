/*
 * Renders the leads screen: a search field, a filter button with a count badge, a scrolling row of
 * removable chips for the filters in force, a count or loading line, and a lazy list of lead cards
 * that loads further pages as its end is reached. State flows one way. The view model's leads and
 * home flows are collected as Compose state, and each user action (typing, tapping a chip,
 * applying or clearing filters, opening, calling) is passed back as a view model call. activeChips
 * turns the current filter state into labelled chips, and LeadCard draws one row.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taltevio.callsync.net.LeadRow
import com.taltevio.callsync.net.Me

/**
 * Builds one chip per active filter in a fixed order: quick filter, stage, owner, source, then
 * each field filter in the map's iteration order. Each remove lambda captures the state s it was
 * built from and calls applyFilters with only its own filter reset, so the other filters keep
 * their values from s.
 */
private fun activeChips(
    vm: CrmViewModel,
    s: CrmViewModel.LeadsState,
    me: Me?,
): List<ActiveChip> = buildList {
    // "all" is the neutral quick filter, so it gets no chip; any other key does.
    if (s.filter != "all") {
        // The label falls back to the raw key when me is null or has no matching quick filter,
        // e.g. filter "hot" with no entry shows "hot".
        val label = me?.quickFilters?.firstOrNull { it.key == s.filter }?.label ?: s.filter
        add(ActiveChip(label) {
            vm.applyFilters("all", s.stageId, s.ownerId, s.sourceId, s.fieldFilters)
        })
    }
    s.stageId?.let { id ->
        val name = me?.stages?.firstOrNull { it.id == id }?.name ?: "Stage"
        add(ActiveChip(name) { vm.applyFilters(s.filter, null, s.ownerId, s.sourceId, s.fieldFilters) })
    }
    s.ownerId?.let { id ->
        val name = me?.owners?.firstOrNull { it.id == id }?.name ?: "Owner"
        add(ActiveChip(name) { vm.applyFilters(s.filter, s.stageId, null, s.sourceId, s.fieldFilters) })
    }
    s.sourceId?.let { id ->
        val name = me?.sources?.firstOrNull { it.id == id }?.name ?: "Source"
        add(ActiveChip(name) { vm.applyFilters(s.filter, s.stageId, s.ownerId, null, s.fieldFilters) })
    }
    s.fieldFilters.forEach { (key, values) ->
        if (values.isEmpty()) return@forEach
        val field = me?.filterFields?.firstOrNull { it.key == key }
        // Each selected value shows its option label when one matches and the raw value otherwise.
        // For example, field label "City" with values [a, b], where only a has the label "North",
        // gives "City: North, b".
        val labels = values.map { v -> field?.options?.firstOrNull { it.value == v }?.label ?: v }
        val label = (field?.label ?: key) + ": " + labels.joinToString(", ")
        add(ActiveChip(label) {
            // Map minus key drops every value of that field at once, so one chip removes the whole
            // field filter.
            vm.applyFilters(s.filter, s.stageId, s.ownerId, s.sourceId, s.fieldFilters - key)
        })
    }
}

@Composable
fun LeadsTab(crm: CrmViewModel) {
    // Any new emission from either flow recomposes the screen; home supplies me, which is used for
    // chip labels and the filter sheet.
    val state by crm.leads.collectAsState()
    val home by crm.home.collectAsState()
    // remember keeps sheet visibility across recompositions but not across configuration changes,
    // since rememberSaveable is not used.
    var showFilters by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when LeadsTab enters composition. Loading only when rows are
    // empty keeps an already loaded list when the tab is shown again with the same view model.
    LaunchedEffect(Unit) {
        if (state.rows.isEmpty()) crm.loadLeads(reset = true)
    }
    // Recomputed on every recomposition; it drives both the badge and the choice of empty-state
    // message.
    val activeCount = crm.activeFilterCount(state)

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = state.query,
                onValueChange = crm::setQuery,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search leads") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = if (state.query.isNotBlank()) {
                    {
                        IconButton(onClick = { crm.setQuery("") }) {
                            Icon(Icons.Default.Close, contentDescription = "Clear")
                        }
                    }
                } else null,
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // The badge is drawn only for a positive count.
            BadgedBox(badge = { if (activeCount > 0) Badge { Text("$activeCount") } }) {
                IconButton(onClick = { showFilters = true }) {
                    Icon(Icons.Default.FilterList, contentDescription = "Filters")
                }
            }
        }

        // === Active filter chips (tap a chip to remove that filter) ===
        val chips = activeChips(crm, state, home.me)
        if (chips.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                chips.forEach { chip ->
                    InputChip(
                        selected = true,
                        onClick = chip.remove,
                        label = { Text(chip.label) },
                        trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Remove", modifier = Modifier.size(16.dp)) },
                    )
                }
                // Clear sits inside the chip row, so it only appears when at least one chip
                // exists.
                TextButton(onClick = { crm.clearFilters() }) { Text("Clear") }
            }
        }

        Text(
            text = when {
                // "Loading…" shows only while the first page loads; during later page loads the
                // count stays visible. A total of 1 gives "1 lead", and 0 gives "0 leads".
                state.loading && state.rows.isEmpty() -> "Loading…"
                else -> "${state.total} lead${if (state.total == 1) "" else "s"}"
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp))
        }

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by lead id so item state stays with its lead when pages are appended;
            // duplicate ids in rows would make LazyColumn fail.
            items(state.rows, key = { it.id }) { lead ->
                LeadCard(
                    lead = lead,
                    onClick = { crm.openLead(lead.id) },
                    onCall = { crm.callLead(lead.id) },
                    onWhatsApp = { crm.whatsappLead(lead.id) },
                )
            }
            // Footer: empty message, or loads the next page once the end is reached.
            item {
                // The footer is the last item, so it is composed only once the list is scrolled to
                // its end.
                if (state.rows.isEmpty() && !state.loading) {
                    Text(
                        text = if (activeCount > 0 || state.query.isNotBlank())
                            "No leads match these filters."
                        else "No leads yet.",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (state.rows.size < state.total && !state.loading) {
                    // Keyed on the row count, so the effect fires once per list size. A new page
                    // relaunches it, while recompositions at the same size do not call loadLeads
                    // again. The !loading check avoids a second request while one is in flight.
                    // With 20 of 55 rows shown it loads; at 55 of 55 it stops.
                    LaunchedEffect(state.rows.size) { crm.loadLeads(reset = false) }
                }
            }
        }
    }

    if (showFilters) {
        // onApply hands the view model's applyFilters straight to the sheet; dismissing only hides
        // the sheet.
        FilterSheet(
            me = home.me,
            state = state,
            onDismiss = { showFilters = false },
            onApply = crm::applyFilters,
            onClear = { crm.clearFilters() },
        )
    }
}

@Composable
internal fun LeadCard(
    lead: LeadRow,
    onClick: () -> Unit,
    onCall: () -> Unit,
    onWhatsApp: () -> Unit,
) {
    // Parsed once per composition and shared by the avatar and the stage pill.
    val stageColor = parseHex(lead.stageColor)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank or whitespace-only name falls back to the code, for both the avatar and the
        // title.
        val title = if (lead.name.isBlank()) lead.code else lead.name
        Avatar(title, stageColor, size = 40)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Field values and the phone joined on one line; hidden when there are none.
            val info = (lead.fields.map { it.value } + listOfNotNull(lead.phone))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            if (info.isNotEmpty()) {
                Text(
                    text = info,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                StagePill(lead.stageName, stageColor, lead.subStage)
                // The follow-up label appears only when a timestamp is present.
                lead.nextFollowUpAt?.let { ts ->
                    val overdue = ts < System.currentTimeMillis()
                    Text(
                        text = (if (overdue) "Overdue · " else "Follow up · ") + friendlyTime(ts),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (overdue) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // WhatsApp and call actions only for leads that have a phone.
        if (lead.hasPhone) {
            // Button visibility depends on the hasPhone flag alone, not on whether phone is
            // non-null.
            IconButton(onClick = onWhatsApp) {
                Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "WhatsApp ${lead.name}",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = onCall) {
                Icon(Icons.Default.Call, contentDescription = "Call ${lead.name}",
                    tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
