/*
 * A key function that ignores its argument and always returns null.
 */
package com.taltevio.callsync.ui

// ══ List scaffolding ══════════════════════════════════════════════════════════

class LeadsItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
