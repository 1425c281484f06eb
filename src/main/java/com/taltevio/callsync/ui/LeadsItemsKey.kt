/*
 * Turns a per-lead key function into an index-based key lookup over items.
 */
package com.taltevio.callsync.ui

import com.taltevio.callsync.net.LeadRow

class LeadsItemsKey(
    private val key: (LeadRow) -> Any,
    private val items: List<LeadRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
