package com.taltevio.callsync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType

/** The app's mark: a rounded brand-coloured square with a "T". */
@Composable
fun CrmLogoMini(size: Dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "T",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = TextUnit(size.value * 0.5f, TextUnitType.Sp),
        )
    }
}

/** The top bar's title for a tab. */
internal fun tabTitle(tab: Tab): String = tab.label

@Composable
internal fun TabIcon(tab: Tab) { Icon(tab.icon, contentDescription = null) }

@Composable
internal fun TabLabel(tab: Tab) { Text(tab.label) }

@Composable
fun syncNowLabel() { Text("Sync now") }

/** The quick-add button: "+ Lead". */
@Composable
fun fabIcon() { Icon(Icons.Default.Add, contentDescription = null) }

@Composable
fun fabText() { Text("Lead") }

@Composable
fun confirmSignOutTitle() { Text("Sign out?") }

@Composable
fun confirmSignOutMessage() {
    Text("Calls stop syncing from this phone until you sign in again.")
}

@Composable
fun signOutLabel() { Text("Sign out") }

@Composable
fun cancelLabel() { Text("Cancel") }

@Composable
fun grantLabel() { Text("Grant access") }

@Composable
fun openLeadLabel() { Text("Add note") }
