package com.taltevio.callsync.net

/**
 * The last three lists default to empty, so callers may omit them. latestVersionCode is always an
 * Int, even when latestVersion and downloadUrl are null.
 */
data class Me(
    val userName: String,
    val role: String,
    val organizationName: String,
    val checkInRequired: Boolean,
    val locationRequired: Boolean,
    val checkedInAt: Long?,
    val lastCheckOutAt: Long?,
    val canChangeStage: Boolean,
    val canEditTasks: Boolean,
    val stages: List<Stage>,
    val quickFilters: List<QuickFilter>,
    val tasksOverdue: Int,
    val tasksToday: Int,
    val today: TodaySummary,
    val latestVersion: String?,
    val latestVersionCode: Int,
    val downloadUrl: String?,
    // Filters on custom fields, plus the owner and source lists the filters offer.
    val filterFields: List<FilterField> = emptyList(),
    val owners: List<Choice> = emptyList(),
    val sources: List<Choice> = emptyList(),
    // PBX identity from the "pbx" object; hasOutboundAccess stays null when the server omits it.
    val pbxExtension: String? = null,
    val queueName: String? = null,
    val queueExtension: String? = null,
    val team: Team? = null,
    val accessGroup: String? = null,
    val hasOutboundAccess: Boolean? = null,
)
