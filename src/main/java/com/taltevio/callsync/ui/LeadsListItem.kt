/*
 * Draws the leads list footer from the current leads state. Reading state.value during composition
 * makes the footer recompose when that state changes. The footer shows a spinner while loading, a
 * load-more button when more rows can be fetched, or an empty-state message when there are no rows
 * and no error. A bottom spacer follows in every case.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ══ List footer ═══════════════════════════════════════════════════════════════

/** Load-more affordance / empty state. */
internal class LeadsListItem(
    private val crm: CrmViewModel,
    private val active: Int,
    private val state: State<CrmViewModel.LeadsState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            val st = state.value
            // Branches are checked in order, so loading takes priority. For example, loading=true
            // with hasMore=true shows only the spinner.
            when {
                st.loading ->
                    CircularProgressIndicator(Modifier.size(24.dp))
                st.hasMore ->
                    TextButton(onClick = remember(crm) { { crm.loadLeads(false) } }) {
                        Text("Load more")
                    }
                // When an error is set, this branch is skipped and the box stays empty.
                st.rows.isEmpty() && st.error == null ->
                    Text(
                        if (active > 0 || st.query.isNotBlank()) "No leads match these filters."
                        else "No leads yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                else -> Unit
            }
        }
        // The spacer sits outside the box, so it is added after every branch, including the empty
        // one.
        Spacer(Modifier.height(72.dp))
    }
}
