/*
 * Holds a recent lead's name and stage display details, plus two timestamps, either of which may
 * be null.
 */
package com.taltevio.callsync.net

data class RecentLead(
    val id: String,
    val name: String,
    val stageName: String,
    val stageColor: String,
    val lastActivityAt: Long?,
    val nextFollowUpAt: Long?,
)
