package com.taltevio.callsync.ui

/** Maps a lazy-list index to the key of the item at that index. */
private class ItemKeyLambda(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int) = key(items[index])
}
