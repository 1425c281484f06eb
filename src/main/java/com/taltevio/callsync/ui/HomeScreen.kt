/*
 * Compose screens for the app's main shell and its Calls tab. MainShell reads state flows from the
 * two view models, keeps the selected tab in saveable state, and shows a lead-detail or Quick Add
 * overlay in place of the tabbed scaffold whenever one is active. Permission requests from the CRM
 * view model are forwarded to the host through effects. CallsTab shows the phone sync status and
 * the recent calls matched to a lead; tapping one opens a note sheet whose state comes from
 * AppViewModel.
 */
package com.taltevio.callsync.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainShell(
    viewModel: AppViewModel,
    crm: CrmViewModel,
    hasCallLog: Boolean,
    onRequestPermission: () -> Unit,
) {
    val session by viewModel.session.collectAsState()
    val syncing by viewModel.syncing.collectAsState()
    val detail by crm.detail.collectAsState()
    val quickAdd by crm.quickAdd.collectAsState()
    // The state object is kept, not just its value, so NavigationTabItems can switch tabs
    // directly; rememberSaveable keeps the choice across configuration changes.
    val tabState = rememberSaveable { mutableStateOf(Tab.HOME) }
    var tab by tabState
    // Plain remember, so an open sign-out dialog is not restored after the activity is recreated.
    var confirmSignOut by remember { mutableStateOf(false) }

    // Load the home data once on entry.
    LaunchedEffect(Unit) {
        crm.refreshHome()
    }
    val needsCall by crm.needsCallPermission.collectAsState()
    // The effect restarts only when needsCall changes. A second request can fire only after the
    // flag has gone false and then true again.
    LaunchedEffect(needsCall) {
        if (needsCall) {
            onRequestPermission()
            crm.callPermissionRequested()
        }
    }
    val needsLocation by crm.needsLocationPermission.collectAsState()
    // Location requests reuse the same host callback as call permission. Only the acknowledgement
    // sent back to the view model differs.
    LaunchedEffect(needsLocation) {
        if (needsLocation) {
            onRequestPermission()
            crm.locationPermissionRequested()
        }
    }

    // A lead drilled into overlays everything and traps the back gesture.
    if (detail.lead != null || detail.loading || detail.error != null) {
        BackHandler { crm.closeLead() }
        LeadDetailScreen(crm, onBack = { crm.closeLead() })
        return
    }
    // Quick Add overlays everything too.
    if (quickAdd.open) {
        // The BackHandler is registered only while this branch is composed, so back closes the
        // overlay rather than leaving the screen.
        BackHandler { crm.closeQuickAdd() }
        QuickAddScreen(crm, onBack = { crm.closeQuickAdd() })
        return
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CrmLogoMini(size = 30.dp)
                        Spacer(modifier = Modifier.size(10.dp))
                        Text(tabTitle(tab), fontWeight = FontWeight.SemiBold)
                    }
                },
                actions = {
                    if (tab == Tab.CALLS) {
                        // One tap starts a phone sync and also reloads the lead list from the
                        // start. The button stays tappable while the spinner replaces its label.
                        TextButton(onClick = {
                            viewModel.syncNow()
                            crm.loadLeads(reset = true)
                        }) {
                            if (syncing) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                            } else {
                                syncNowLabel()
                            }
                        }
                    }
                    if (!session.useErp) {
                        IconButton(onClick = { confirmSignOut = true }) {
                            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sign out")
                        }
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // NavigationTabItems returns the bar content, which is invoked here with the
                // NavigationBar's row scope.
                NavigationTabItems(tabState)(this)
            }
        },
        floatingActionButton = {
            // Quick Add is offered on Home and Leads.
            if (tab == Tab.HOME || tab == Tab.LEADS) {
                ExtendedFloatingActionButton(
                    onClick = { crm.openQuickAdd() },
                    icon = { fabIcon() },
                    text = { fabText() },
                )
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                // The dashboard's shortcuts change the tab in place rather than navigating.
                Tab.HOME -> DashboardTab(
                    crm = crm,
                    hasCallLog = hasCallLog,
                    onRequestPermission = onRequestPermission,
                    onOpenTasks = { tab = Tab.TASKS },
                    onOpenLeads = { tab = Tab.LEADS },
                )
                Tab.LEADS -> LeadsTab(crm)
                Tab.TASKS -> TasksTab(crm)
                Tab.CALLS -> CallsTab(viewModel, hasCallLog, onRequestPermission)
                Tab.PROFILE -> ProfileTab(
                    viewModel = viewModel,
                    crm = crm,
                    onRequestPermission = onRequestPermission,
                    onSignOut = { confirmSignOut = true },
                )
            }
        }
    }

    if (confirmSignOut) {
        // This is composed after the Scaffold so the dialog draws over it. Confirm closes the
        // dialog before calling signOut.
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = { confirmSignOutTitle() },
            text = { confirmSignOutMessage() },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false
                    viewModel.signOut()
                }) { signOutLabel() }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) { cancelLabel() }
            },
        )
    }
}

@Composable
fun CallsTab(
    viewModel: AppViewModel,
    hasCallLog: Boolean,
    onRequestPermission: () -> Unit,
) {
    val status by viewModel.status.collectAsState()
    val recent by viewModel.recent.collectAsState()
    val note by viewModel.noteState.collectAsState()

    // Keyed on lastSyncAt, so the recent list reloads after every completed sync and also when
    // call log access is granted.
    LaunchedEffect(hasCallLog, status.lastSyncAt) {
        if (hasCallLog) viewModel.loadRecent()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (!hasCallLog) {
            PermissionCard(onRequestPermission)
        }

        // A blank status message is replaced with a waiting text, so the card never shows an empty
        // line.
        StatusCard(
            message = status.message.ifBlank { "Waiting for the first sync" },
            ok = status.ok,
            total = status.syncedTotal,
            lastSyncAt = status.lastSyncAt,
        )

        Text(
            "Recent calls",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall,
        )

        // Only calls matched to a lead are listed. The unresolved count covers every recent call,
        // including ones without a lead.
        val withLead = recent.filter { it.lead != null }
        val checking = recent.count { !it.resolved }

        if (withLead.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The permission message has the highest priority. For example, with call log
                // access granted and 3 recent calls, 2 unresolved and none with a lead, the
                // "Checking…" text is shown.
                val emptyText = when {
                    !hasCallLog -> "Allow call log access to see your calls."
                    checking > 0 -> "Checking your recent calls against the CRM…"
                    else -> "No calls with leads in the last three days."
                }
                Text(
                    text = emptyText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // externalId is used as the lazy-list key, so it must be unique within withLead;
                // Compose rejects duplicate keys.
                items(withLead, key = { it.call.externalId }) { item ->
                    CallRow(item) {
                        viewModel.openNote(item)
                    }
                }
            }
        }
    }

    // The sheet also stays up after saving, even with no call selected, so the saved state can be
    // shown until it is dismissed.
    if (note.call != null || note.saved) {
        NoteSheet(
            state = note,
            onDismiss = { viewModel.dismissNote() },
            onSave = { text, followUpAt -> viewModel.saveNote(text, followUpAt) },
        )
    }
}

@Composable
fun PermissionCard(onRequest: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Phone permissions are off", style = MaterialTheme.typography.titleSmall)
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "The app needs call log and phone access to sync calls and to dial numbers clicked in the CRM.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(onClick = onRequest) { grantLabel() }
        }
    }
}

/**
 * total and lastSyncAt are shown as given. A lastSyncAt of zero or less counts as never checked
 * and leaves out the time suffix.
 */
@Composable
private fun StatusCard(message: String, ok: Boolean, total: Long, lastSyncAt: Long) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is green when the last sync succeeded and red otherwise.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (ok) Green else Color(0xFFDC2626)),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(message, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.height(8.dp))
            val detail = buildString {
                append("$total calls synced from this phone")
                if (lastSyncAt > 0) append(" · last checked ${clockTime(lastSyncAt)}")
            }
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun CallRow(call: RecentCall, onClick: () -> Unit) {
    val c = call.call
    // Rows without a lead are not clickable and get no Open button. CallsTab filters those out,
    // but CallRow still handles them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = call.lead != null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The MISSED status takes priority over direction. Any direction other than INCOMING,
        // including unknown values, gets the outgoing icon.
        val (icon, tint) = when {
            c.status == "MISSED" -> Icons.AutoMirrored.Filled.CallMissed to Color(0xFFDC2626)
            c.direction == "INCOMING" -> Icons.AutoMirrored.Filled.CallReceived to Color(0xFF2563EB)
            else -> Icons.AutoMirrored.Filled.CallMade to Green
        }
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(modifier = Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the raw phone number when no lead is attached.
            val name = call.lead?.name ?: c.phone
            Text(name, style = MaterialTheme.typography.bodyLarge)
            // The subtitle is built from optional parts. For example, a 0-second call with a lead
            // in stage "New" shows only the time and the stage.
            val sub = buildString {
                append(clockTime(c.startedAt))
                if (c.durationSec > 0) append(" · ${duration(c.durationSec)}")
                if (call.lead != null) append(" · ${call.lead.stage}")
            }
            Text(
                sub,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (call.lead != null) {
            TextButton(onClick = onClick) { openLeadLabel() }
        }
    }
}

/**
 * Splits seconds into minutes and seconds and drops a zero seconds part. For example, 45 gives
 * "45s", 125 gives "2m 5s" and 120 gives "2m". Values under 60, including negatives, take the
 * first branch.
 */
private fun duration(seconds: Int): String = when {
    seconds < 60 -> "${seconds}s"
    else -> "${seconds / 60}m ${seconds % 60}s".let { if (seconds % 60 == 0) "${seconds / 60}m" else it }
}
