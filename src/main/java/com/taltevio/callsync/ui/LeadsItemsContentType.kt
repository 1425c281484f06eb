/*
 * Turns a per-lead content-type function into an index-based one by looking up each row in items.
 */
package com.taltevio.callsync.ui

import com.taltevio.callsync.net.LeadRow

class LeadsItemsContentType(
    private val contentType: (LeadRow) -> Any?,
    private val items: List<LeadRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
