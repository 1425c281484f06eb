package com.taltevio.callsync.ui

import com.taltevio.callsync.data.CallRecord
import com.taltevio.callsync.net.LeadMatch

/** A call record paired with its matching lead, if any. */
data class RecentCall(
    val call: CallRecord,
    val lead: LeadMatch? = null,
    val resolved: Boolean = false,
)
