package com.taltevio.callsync.data

/** One row of the phone's call log; direction is INCOMING or OUTGOING. */
data class CallRecord(
    val externalId: String,
    val phone: String,
    val direction: String,
    val status: String,
    val durationSec: Int,
    val startedAt: Long,
)
