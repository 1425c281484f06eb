package com.taltevio.callsync.net

/** A matched lead. */
data class LeadMatch(
    val id: String,
    val code: String,
    val name: String,
    val stage: String,
    val owner: String?,
)
