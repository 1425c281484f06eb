package com.taltevio.callsync.net

/** One selectable value of a [FilterField]. */
data class FilterOption(val value: String, val label: String)
