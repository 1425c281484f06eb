package com.taltevio.callsync.net

/** Live call-queue figures from /api/mobile/stats. */
data class QueueStats(
    val queueDepth: Int,
    val callbacksPending: Int,
    val todayTotal: Int,
    val todayBusy: Int,
)
