/*
 * Plain tally of six integer counters from a sync, such as received, created and rejected.
 */
package com.taltevio.callsync.net

data class SyncResult(
    val received: Int,
    val created: Int,
    val duplicates: Int,
    val rejected: Int,
    val matched: Int,
    val unmatched: Int,
)
