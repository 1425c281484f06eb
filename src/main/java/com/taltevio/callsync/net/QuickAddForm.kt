/*
 * Combines the quick-add inputs with the source choices and whether a source must be chosen.
 */
package com.taltevio.callsync.net

data class QuickAddForm(
    val fields: List<QuickAddField>,
    val sources: List<Choice>,
    val sourceRequired: Boolean,
)
