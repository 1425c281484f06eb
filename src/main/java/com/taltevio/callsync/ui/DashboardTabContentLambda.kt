/*
 * Wraps the dashboard's state holders, view model, context, dashboard data and callbacks into one
 * function object. When it is invoked on a LazyListScope, it hands all of them to
 * dashboardTabContent.
 */
package com.taltevio.callsync.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.taltevio.callsync.net.Dashboard

class DashboardTabContentLambda(
    private val checkedIn: Boolean,
    private val home: State<CrmViewModel.HomeState>,
    private val model: CrmViewModel,
    private val onToggleAttendance: () -> Unit,
    private val context: Context,
    private val permissionState: State<PermissionState>,
    private val dashboard: Dashboard?,
    private val onRequestPermission: () -> Unit,
    private val onRefresh: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Passes the nine captured values in constructor order and the scope last, so the parameter
     * order of dashboardTabContent must match this call.
     */
    override fun invoke(scope: LazyListScope) { dashboardTabContent(checkedIn, home, model, onToggleAttendance, context, permissionState, dashboard, onRequestPermission, onRefresh, scope) }
}
