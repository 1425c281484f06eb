package com.taltevio.callsync.net

/** Summary of one stage: its lead count. */
data class StageCount(
    val id: String,
    val name: String,
    val color: String,
    val count: Int,
)
