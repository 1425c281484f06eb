package com.taltevio.callsync.ui

/** Default lazy-list item key: none. */
private object NullItemKey : Function1<Any?, Void?> {
    /**
     * Ignores the item; the Void? return type allows only null.
     */
    override fun invoke(item: Any?): Void? = null
}
