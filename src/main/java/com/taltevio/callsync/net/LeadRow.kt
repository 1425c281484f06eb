/*
 * Holds one lead's data: identity, optional phone, stage with its color, owner, follow-up time and
 * field values.
 */
package com.taltevio.callsync.net

/**
 * As a data class, equality compares every property, including the fields list.
 */
data class LeadRow(
    val id: String,
    val code: String,
    val name: String,
    val phone: String?,
    val hasPhone: Boolean,
    val stageName: String,
    val stageColor: String,
    val subStage: String?,
    val owner: String?,
    val nextFollowUpAt: Long?,
    val fields: List<LeadFieldValue>,
)
