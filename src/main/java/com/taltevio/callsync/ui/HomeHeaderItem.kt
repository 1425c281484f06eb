/*
 * Renders the home list's header row: a greeting with the user's first name and the current date
 * on the left, and an attendance toggle button on the right. Each composition reads the current
 * home state, and pressing the button calls crm.toggleAttendance. While attendanceBusy is set, the
 * button is disabled and its content is replaced by a small spinner.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class HomeHeaderItem(
    private val home: State<CrmViewModel.HomeState>,
    private val crm: CrmViewModel,
) {
    /**
     * Reads home.value during composition, so changes to me or attendanceBusy cause this header to
     * recompose.
     */
    @Composable operator fun invoke(scope: LazyItemScope) {
        val me = home.value.me
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Takes the text before the first space of userName, so "Ana Diaz" gives "Ana". If
                // me or userName is null, or that text is blank (as with " Ana"), it falls back to
                // "there".
                val firstName = me?.userName?.substringBefore(" ")?.takeIf { it.isNotBlank() } ?: "there"
                Text("${greeting()}, $firstName", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // The pattern gives the full weekday name, the day number without padding and the
                // full month name, in the device's default locale, for the current time.
                Text(
                    SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Checked-in status comes only from a non-null checkedInAt, and a missing profile
            // counts as not checked in.
            val checkedIn = me?.checkedInAt != null
            FilledTonalButton(
                onClick = { crm.toggleAttendance() },
                enabled = me != null && !home.value.attendanceBusy,
                colors = ButtonDefaults.filledTonalButtonColors(
                    // Translucent green tint once checked in
                    containerColor = if (checkedIn) Color(0x2216A34A) else MaterialTheme.colorScheme.primaryContainer,
                ),
            ) {
                if (home.value.attendanceBusy) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    // The indicator dot and the label both follow checkedIn: green with "Checked
                    // in", or the outline color with "Check in".
                    Dot(color = if (checkedIn) Green else MaterialTheme.colorScheme.outline, size = 8)
                    Spacer(Modifier.width(6.dp))
                    Text(if (checkedIn) "Checked in" else "Check in")
                }
            }
        }
    }
}
