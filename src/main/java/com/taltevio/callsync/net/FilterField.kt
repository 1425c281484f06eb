package com.taltevio.callsync.net

/** A filterable field: its key, display label, value type and selectable options. */
data class FilterField(
    val key: String,
    val label: String,
    val type: String,
    val options: List<FilterOption>,
)
