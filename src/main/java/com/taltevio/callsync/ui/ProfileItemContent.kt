/*
 * Lays out the profile header as a full-width row: an avatar built from the session's user name,
 * then a text column whose name and subtitle come from the session and the optional profile.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.data.Session
import com.taltevio.callsync.net.Me

/**
 * Header row of the profile tab: the user's avatar, name, and role / organisation line.
 */
@Composable
fun LazyItemScope.ProfileItemContent(
    sessionState: State<Session>,
    me: Me?,
) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The whole user name is passed as initial, and "?" takes its place
                            // when the name is blank.
                            Avatar(
                                initial = sessionState.value.userName.ifBlank { "?" },
                                color = MaterialTheme.colorScheme.primary,
                                size = 56,
                            )
                            Spacer(Modifier.width(14.dp))
                            // weight(1f) gives the text column all the width left after the
                            // 56-size avatar and the 14 dp spacer.
                            Column(modifier = Modifier.weight(1f)) {
                                // A blank user name shows "Signed in" instead.
                                Text(
                                    text = sessionState.value.userName.takeIf { it.isNotBlank() } ?: "Signed in",
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // listOfNotNull drops a null role and a blank organisation name,
                                // which takeIf turns to null, before joining with " · ". Role
                                // "Agent" with org "North" gives "Agent · North". A null profile
                                // with that org gives "North". With neither, the line is an empty
                                // string.
                                Text(
                                    text = listOfNotNull(me?.role, sessionState.value.orgName.takeIf { it.isNotBlank() })
                                        .joinToString(" · "),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
            }
}
