package com.taltevio.callsync.net

// A notice for the user, optionally tied to a lead.
data class Notice(
    val id: String,
    val kind: String,
    val title: String,
    val body: String?,
    val leadId: String?,
    val at: Long,
)
