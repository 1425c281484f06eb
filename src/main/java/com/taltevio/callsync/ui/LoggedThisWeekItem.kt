package com.taltevio.callsync.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.taltevio.callsync.net.Dashboard

/** "Logged this week" activity bars from `activities` in the last 7 days. */
@Composable
internal fun LazyItemScope.LoggedThisWeekItem(
    data: Dashboard?,
    dashState: State<CrmViewModel.DashboardState>,
) {
    // The title always renders. Loading and empty states are handled inside the content.
    SectionCard(title = "Logged this week") {
        LoggedThisWeekContent(data, dashState)
    }
}
