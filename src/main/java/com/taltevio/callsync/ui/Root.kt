/*
 * Defines the light and dark colour schemes and the root composable, which shows the login screen
 * or the main shell by the session's login flag. After login it requests missing permissions in
 * one dialog. It starts the call bridge service when web calls are enabled. It also opens any lead
 * handed in through MainActivity's shared flow in the CRM model, then clears that lead.
 */
package com.taltevio.callsync.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.taltevio.callsync.calling.CallBridgeService
import com.taltevio.callsync.calling.Dialer
import com.taltevio.callsync.data.CallReader
import com.taltevio.callsync.data.Prefs

private val Brand = Color(0xFF2563EB)

private val LightColors = lightColorScheme(
    primary = Brand,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = Color(0xFF38BDF8),
    background = Color(0xFFF8FAFC),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF64748B),
    outlineVariant = Color(0xFFE2E8F0),
)
private val DarkColors = darkColorScheme(
    primary = Color(0xFF60A5FA),
    secondary = Color(0xFF7DD3FC),
)

/** The app's colours, light or dark as the system is. */
@Composable
internal fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors, content = content)
}

@Composable
internal fun Root(model: AppViewModel = viewModel(), crm: CrmViewModel = viewModel()) {
    val session by model.session.collectAsState()
    val context = LocalContext.current
    // Seeded from the current grant at first composition and kept across recompositions;
    // afterwards only the permission callback updates it.
    var hasCallLog by remember { mutableStateOf(CallReader.hasPermission(context)) }

    // The live check covers the case where the result map does not report READ_CALL_LOG as
    // granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasCallLog = result[Manifest.permission.READ_CALL_LOG] == true || CallReader.hasPermission(context)
        // When the call-log permission was just granted, sync immediately
        // instead of waiting for the next sync.
        if (hasCallLog) { model.syncNow(); model.loadRecent() }
    }
    // All permissions the app needs, requested in one dialog.
    val wanted = remember {
        val list = mutableListOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list += Manifest.permission.POST_NOTIFICATIONS
        list.toTypedArray()
    }
    val loggedIn = session.isLoggedIn
    // Keyed on the login flag, so it runs at first composition and again when login state changes,
    // not on every recomposition.
    LaunchedEffect(loggedIn) {
        if (session.isLoggedIn) {
            // The dialog opens when call-log or call permission is missing; other missing
            // permissions alone don't trigger it.
            if (!hasCallLog || !Dialer.hasCallPermission(context)) {
                launcher.launch(wanted)
            }
            // Start the call bridge service only when web calls are enabled.
            if (Prefs(context).webCallsEnabled()) {
                CallBridgeService.start(context)
            }
        }
    }

    // A lead passed in by intent is opened in the CRM tab once logged in.
    val pendingLead by MainActivity.openLead.collectAsState()
    // Keyed on both values, so a lead that arrives before login waits and is opened once the
    // session is logged in.
    LaunchedEffect(pendingLead, loggedIn) {
        val id = pendingLead
        // Clearing the shared value stops the same lead from reopening when this effect reruns.
        if (id != null && session.isLoggedIn) { crm.openLead(id); MainActivity.leadOpened() }
    }

    if (loggedIn) {
        MainShell(model, crm, hasCallLog = hasCallLog, onRequestPermission = { launcher.launch(wanted) })
    } else {
        LoginScreen(model)
    }
}
