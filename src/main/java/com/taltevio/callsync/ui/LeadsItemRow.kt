/*
 * Renders one lead in a lazy list. It looks up the row by index and binds the open, call and
 * WhatsApp actions to the row's id. It then draws the card with those actions, followed by a
 * divider.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taltevio.callsync.net.LeadRow

// ══ A lead row ════════════════════════════════════════════════════════════════

class LeadsItemRow(
    private val items: List<LeadRow>,
    private val crm: CrmViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items, or the lookup throws.
        val row = items[index]
        // Bind the quick actions to this row; remembered per view model and row.
        val open = remember(crm, row) { { crm.openLead(row.id) } }
        val call = remember(crm, row) { { crm.callLead(row.id) } }
        val wa = remember(crm, row) { { crm.whatsappLead(row.id) } }
        LeadCard(row, open, call, wa)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
