/*
 * Compact lead reference holding only an id, a name and a code.
 */
package com.taltevio.callsync.net

data class TaskLead(
    val id: String,
    val name: String,
    val code: String,
)
