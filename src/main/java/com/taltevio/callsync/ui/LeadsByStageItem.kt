package com.taltevio.callsync.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.taltevio.callsync.net.Dashboard

/** "My leads by stage" donut from `byStage`, plus the "not contacted yet"
 *  (`untouched`) callout. */
@Composable
internal fun LazyItemScope.LeadsByStageItem(
    data: Dashboard?,
    dashState: State<CrmViewModel.DashboardState>,
) {
    // The title always renders. The content decides between loading, empty and chart.
    SectionCard(title = "My leads by stage") {
        LeadsByStageContent(data, dashState)
    }
}
