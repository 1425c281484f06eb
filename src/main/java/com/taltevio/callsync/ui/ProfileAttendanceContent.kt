/*
 * Renders the attendance section as a padded column with a title, a status line, a full-width
 * toggle button and a location hint. The status text and the button's enabled state come from the
 * passed profile, the home state's loading and attendanceBusy flags, and checkedIn. A click calls
 * the view model's toggleAttendance, and ProfileButtonContent draws the button's label from the
 * same home state and checkedIn value.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.net.Me

/**
 * Body of the attendance card: current check-in status, the toggle button and a location hint.
 */
@Composable
fun ColumnScope.ProfileAttendanceContent(
    model: CrmViewModel,
    homeState: State<CrmViewModel.HomeState>,
    me: Me?,
    checkedIn: Boolean,
) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Attendance", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                // Branches are tried top to bottom, so the null-profile case comes first and every
                // later branch can read me; when checkedIn is false, a non-null lastCheckOutAt
                // wins over the checkInRequired message.
                val status = when {
                    me == null -> if (homeState.value.loading) "Loading…" else "Tap refresh at the top"
                    // Requires checkedInAt to be set whenever checkedIn is true, since the !!
                    // throws on null.
                    checkedIn -> "Checked in since ${friendlyTime(me.checkedInAt!!)}"
                    me.lastCheckOutAt != null -> "Checked out at ${friendlyTime(me.lastCheckOutAt)}"
                    me.checkInRequired -> "Not checked in today. The CRM opens once you do."
                    else -> "Not checked in today."
                }
                Text(status, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = { model.toggleAttendance() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = me != null && !homeState.value.attendanceBusy,
                ) {
                    ProfileButtonContent(homeState, checkedIn)
                }
                // Only a locationRequired of exactly true picks the first hint; a null profile
                // gets the second text.
                Text(
                    text = if (me?.locationRequired == true)
                        "Check-in needs your location. Keep location turned on."
                    else
                        "Your location is recorded with the check-in when the phone shares it.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
}
