package com.taltevio.callsync.net

/** Page of leads. */
data class LeadPage(val total: Int, val hasMore: Boolean, val leads: List<LeadRow>)
