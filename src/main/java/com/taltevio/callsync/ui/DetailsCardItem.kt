/*
 * Lazy-list item body that renders DetailsCard for one lead; the item scope is entered but not
 * otherwise used.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.taltevio.callsync.net.LeadDetail

internal class DetailsCardItem(
    val lead: LeadDetail,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = scope.run {
        DetailsCard(lead)
    }
}
