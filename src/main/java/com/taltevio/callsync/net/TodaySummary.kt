package com.taltevio.callsync.net

/** Today's counts from the /me reply; each is 0 when the server leaves it out. */
data class TodaySummary(
    val followUpsToday: Int,
    val followUpsOverdue: Int,
    val newToday: Int,
    val callsToday: Int,
    val connectedToday: Int,
    val admissionsThisMonth: Int,
)
