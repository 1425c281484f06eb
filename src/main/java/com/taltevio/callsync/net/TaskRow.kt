package com.taltevio.callsync.net

/**
 * One task; lead is null when the task belongs to no lead (or inside a lead's own detail).
 */
data class TaskRow(
    val id: String,
    val title: String,
    val dueAt: Long?,
    val priority: String,
    val typeName: String?,
    val needsForm: Boolean,
    val lead: TaskLead?,
)
