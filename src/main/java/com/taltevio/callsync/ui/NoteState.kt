/*
 * Immutable state whose defaults mean nothing loaded, idle, unsaved and error-free.
 */
package com.taltevio.callsync.ui

data class NoteState(
    val call: RecentCall? = null,
    val busy: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)
