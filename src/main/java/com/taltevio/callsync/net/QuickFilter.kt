package com.taltevio.callsync.net

/** A preset lead filter: the key sent as "filter" and its display label. */
data class QuickFilter(val key: String, val label: String)
