package com.taltevio.callsync.net

/** A custom field of a lead as shown: label and value. */
data class LeadFieldValue(val label: String, val value: String)
