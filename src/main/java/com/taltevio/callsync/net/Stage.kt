/*
 * Immutable stage value carrying its id, name, color and nested sub-stages.
 */
package com.taltevio.callsync.net

data class Stage(
    val id: String,
    val name: String,
    val color: String,
    val subStages: List<SubStage>,
)
