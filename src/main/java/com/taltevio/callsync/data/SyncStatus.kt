package com.taltevio.callsync.data

/** Outcome of the last call-log sync, as Prefs stores it. */
data class SyncStatus(
    val lastCallAt: Long,
    val lastSyncAt: Long,
    val message: String,
    val ok: Boolean,
    val syncedTotal: Long,
)
