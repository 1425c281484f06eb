/*
 * Renders the profile screen as one scrolling list of cards built from several observed sources:
 * the session and status from AppViewModel, CRM home data from CrmViewModel, the running flag of
 * CallBridgeService, and two stored preferences. Each collected value is a Compose State, so any
 * new emission recomposes the list. Buttons start or stop CallBridgeService, write preferences on
 * a composition-bound coroutine scope, open the overlay permission screen or a download link, or
 * hand control back to the host through onRequestPermission and onSignOut. The CRM and update
 * cards appear only once the CRM user record is non-null.
 */
package com.taltevio.callsync.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltevio.callsync.BuildConfig
import com.taltevio.callsync.calling.CallBridgeService
import com.taltevio.callsync.calling.CallerId
import com.taltevio.callsync.data.Prefs
import kotlinx.coroutines.launch

/**
 * Profile — account + CRM identity, sync and call settings, status,
 * update notice and sign out.
 */
@Composable
fun ProfileTab(
    viewModel: AppViewModel,
    crm: CrmViewModel,
    onRequestPermission: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Each collectAsState subscribes for as long as ProfileTab stays in composition, and reading
    // these delegated values makes the whole list recompose when they change.
    val sess by viewModel.session.collectAsState()
    val home by crm.home.collectAsState()
    val syncRunning by CallBridgeService.running.collectAsState()
    val uiStatus by viewModel.status.collectAsState()
    val ctx = LocalContext.current
    val prefs = Prefs(ctx)
    // With initial = true, both toggles render as on until the stored value first arrives, so the
    // caller ID permission callout can briefly show before a stored false is loaded.
    val webCalls by prefs.webCalls.collectAsState(initial = true)
    val callerIdEnabled by prefs.callerId.collectAsState(initial = true)
    // This is a plain call, not observed state, so granting the overlay permission is reflected
    // only the next time this tab recomposes.
    val overlayGranted = CallerId.canOverlay(ctx)
    // Coroutines launched here are cancelled when ProfileTab leaves composition, so a preference
    // write started just before navigating away may not finish.
    val scope = rememberCoroutineScope()
    // Null until CRM home data has loaded; the CRM and update sections are skipped while it is
    // null.
    val me = home.me

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                "Profile",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Black),
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }

        // The State object itself is passed, not its current value.
        item { ProfileItemContent(viewModel.session.collectAsState(), me) }

        // Attendance.
        item {
            Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Check-in is derived only from whether checkedInAt is set.
                ProfileAttendanceContent(crm, crm.home.collectAsState(), me, checkedIn = me?.checkedInAt != null)
            }
        }

        // Account.
        item {
            ProSection("Account") {
                // ifBlank shows a dash for empty or whitespace-only session fields.
                ProRow("User", sess.userName.ifBlank { "—" })
                ProRow("Role", me?.role ?: "—")
                ProRow("Organization", sess.orgName.ifBlank { "—" })
                ProRow("Server", sess.baseUrl.ifBlank { "—" })
                // The row is omitted when there is no token; otherwise only its first 12
                // characters are shown. A token shorter than 12, such as "abc", is shown whole as
                // "abc•••".
                sess.token?.let { ProRow("API key", it.take(12) + "•••") }
            }
        }

        // CRM identity + live stats.
        item {
            if (me != null) {
                ProSection("CRM") {
                    ProRow("Extension", me.pbxExtension ?: "—")
                    // Falls back from the queue name to "Ext 501" when only a queue extension such
                    // as 501 is known, and to a dash when neither is set.
                    ProRow("Queue", me.queueName
                        ?: me.queueExtension?.let { "Ext $it" } ?: "—")
                    ProRow("Team", me.team?.name ?: "—")
                    me.accessGroup?.let { ProRow("Access group", it) }
                    // The three stats rows appear together, and only when stats are present.
                    home.stats?.let { s ->
                        ProRow("Queue depth", "${s.queueDepth}")
                        ProRow("Callbacks pending", "${s.callbacksPending}")
                        ProRow("Today calls / busy", "${s.todayTotal} / ${s.todayBusy}")
                    }
                    // Null leaves the row out entirely, so an unknown value is not shown as
                    // Disabled.
                    if (me.hasOutboundAccess != null) {
                        ProRow("External dialing", if (me.hasOutboundAccess) "Enabled" else "Disabled")
                    }
                }
            }
        }

        // PBX sync + web dialer.
        item {
            ProSection("SYNC") {
                ProText(
                    "Reads missed calls and contacts on this device and mirrors them to the dashboard while this app is open."
                )
                // Mirrors the service's running flow, which also disables the Start button while
                // true.
                ProRow("Sync service", if (syncRunning) "Running" else "Stopped")
                // Solid primary fill with onPrimary text; muted surface colors while disabled.
                ElevatedButton(
                    onClick = { ctx.startForegroundService(Intent(ctx, CallBridgeService::class.java)) },
                    enabled = !syncRunning,
                    colors = ButtonDefaults.elevatedButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Start Sync") }
                // Unlike Start, this button is never disabled; stopping a service that is not
                // running does nothing.
                OutlinedButton(
                    onClick = { ctx.stopService(Intent(ctx, CallBridgeService::class.java)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Stop Sync") }
                ProText("Place calls from the dashboard through the server-side dialer.")
                // The switch shows the value read back from preferences, so it flips only after
                // the launched write is stored and re-emitted.
                ProToggle("Enable web calls", webCalls) {
                    scope.launch { prefs.setWebCalls(it) }
                }
            }
        }

        // Caller ID.
        item {
            ProCardTag("CALLER ID") {
                ProText("Works on your own calls too — we flag the second-line call as outgoing.")
                ProToggle("Caller ID popup", callerIdEnabled) {
                    scope.launch { prefs.setCallerId(it) }
                }
                // This and the next branch are mutually exclusive; when the popup is turned off,
                // neither the warning nor the info callout is shown.
                if (callerIdEnabled && !overlayGranted) {
                    ProCallout(
                        "Allow \"display over other apps\" for your Dialer to show the popup.",
                        true,
                    )
                    OutlinedButton(
                        onClick = { CallerId.requestOverlay(ctx) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Allow display over other apps") }
                }
                if (callerIdEnabled && overlayGranted) {
                    ProCallout(
                        "When your phone rings, this lets us show who's calling from your CRM — without answering it.",
                        false,
                    )
                }
            }
        }

        // Status + permission request.
        item {
            ProSection("Status") {
                // The status object is rendered through its toString, so the displayed text
                // depends on that type's string form.
                ProRow("Status", uiStatus.toString(), valueColor = MaterialTheme.colorScheme.primary)
                ElevatedButton(
                    onClick = onRequestPermission,
                    colors = ButtonDefaults.elevatedButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Grant Permissions") }
            }
        }

        // App update — shown when a build newer than this install
        // is published. Magenta accent.
        if (me != null && me.latestVersionCode > BuildConfig.VERSION_CODE && me.downloadUrl != null) {
            // The version pill uses latestVersion, while the check above compares only
            // latestVersionCode.
            item {
                // This card is added only when the server's latestVersionCode is strictly greater
                // than this build's code and a download URL exists, e.g. 42 against 41 shows it,
                // while 41 against 41 does not.
                val magenta = Color(0xFFD6388C)
                ProCardTag(
                    "UPDATE AVAILABLE",
                    accent = magenta,
                    trailing = { ProPill("v${me.latestVersion}", magenta) },
                ) {
                    ProText(
                        "A newer version of the app is ready to install. Download it from the dashboard build and tap to open it.",
                    )
                    ElevatedButton(
                        onClick = {
                            runCatching {
                                // runCatching swallows any failure to start the activity, such as
                                // no app handling the URL, so the button then simply does nothing.
                                // NEW_TASK lets the view intent start from this context.
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(me.downloadUrl))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        },
                        colors = ButtonDefaults.elevatedButtonColors(
                            containerColor = magenta,
                            contentColor = Color.White,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Install update") }
                }
            }
        }

        // Sign out (destructive): theme-aware error colors.
        item {
            // Sign-out work is left entirely to the host callback.
            ElevatedButton(
                onClick = onSignOut,
                colors = ButtonDefaults.elevatedButtonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign out") }
        }
        // Trailing gap so the last button does not sit against the list's bottom edge.
        item { Spacer(Modifier.height(8.dp)) }
    }
}
