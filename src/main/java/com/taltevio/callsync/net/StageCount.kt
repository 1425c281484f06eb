package com.taltevio.callsync.net

/** Сводка по этапу. */
data class StageCount(
    val id: String,
    val name: String,
    val color: String,
    val count: Int,
)
