/*
 * Immutable data for one quick-add input, including its selectable options.
 */
package com.taltevio.callsync.net

data class QuickAddField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<Choice>,
)
