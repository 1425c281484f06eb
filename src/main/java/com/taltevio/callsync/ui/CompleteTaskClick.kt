/*
 * Click handler that marks one task complete by handing it to the CrmViewModel.
 */
package com.taltevio.callsync.ui

import com.taltevio.callsync.net.TaskRow

internal class CompleteTaskClick(
    val crm: CrmViewModel,
    val task: TaskRow,
) : Function0<Unit> {
    override fun invoke() {
        crm.completeTask(task)
    }
}
