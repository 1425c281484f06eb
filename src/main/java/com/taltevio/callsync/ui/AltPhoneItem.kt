/*
 * Renders a tappable row inside a lazy-list item that offers to dial the lead's alternate number.
 * Tapping anywhere on the padded row asks the CrmViewModel to call the lead, with "alt_phone"
 * choosing which number.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltevio.callsync.net.LeadDetail

internal class AltPhoneItem(
    val crm: CrmViewModel,
    val lead: LeadDetail,
) {
    /**
     * Runs as a receiver on the given LazyItemScope, so a caller can use it directly as an item
     * body.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = scope.run {
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .clickable { crm.callLead(lead.id, "alt_phone") },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so the Text carries the accessible label,
            // and both share the primary colour to mark the row as an action.
            Icon(Icons.Filled.Phone, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Call alternate number " + lead.altPhone,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
