package com.taltevio.callsync.net

/** The overview numbers + breakdowns the dashboard renders. */
data class Dashboard(
    val callsToday: Int,
    val connectedToday: Int,
    val callsWeek: Int,
    val connectedWeek: Int,
    val callsByDay: List<DayCalls>,
    val incoming: Int,
    val outgoing: Int,
    val missed: Int,
    val assigned: Int,
    val newWeek: Int,
    val followUpsToday: Int,
    val followUpsOverdue: Int,
    val untouched: Int,
    val byStage: List<StageCount>,
    val activities: List<TypeCount>,
    val tasksOpen: Int,
    val tasksOverdue: Int,
    val recent: List<RecentLead>,
)
