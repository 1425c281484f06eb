/*
 * Draws the attendance button's content from the home state's attendanceBusy flag and the caller's
 * checkedIn value, switching the label between check in and check out.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Label of the check-in / check-out button; shows a spinner while the attendance request is running.
 */
@Composable
fun ProfileButtonContent(homeState: State<CrmViewModel.HomeState>, checkedIn: Boolean) {
                        // While busy, an 18 dp spinner in the onPrimary colour replaces the text,
                        // so no label shows during a running request.
                        if (homeState.value.attendanceBusy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(if (checkedIn) "Check out" else "Check in")
                        }
}
