/*
 * Shows the active count as a badge, and shows nothing when the count is zero or negative.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LeadsBadgedBoxContent(
    private val active: Int,
) {
    @Composable
    fun BoxScope.Content() {
        if (active > 0) Badge { Text("$active") }
    }
}
