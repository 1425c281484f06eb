package com.taltevio.callsync.ui

/**
 * Label shown on a chip, with the callback that removes it.
 */
internal class ActiveChip(val label: String, val remove: () -> Unit)
