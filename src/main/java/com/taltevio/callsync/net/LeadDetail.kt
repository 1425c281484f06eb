package com.taltevio.callsync.net

/** Full lead record. */
data class LeadDetail(
    val id: String,
    val code: String,
    val name: String,
    val phone: String?,
    val altPhone: String?,
    val email: String?,
    val city: String?,
    val stageId: String,
    val stageName: String,
    val stageColor: String,
    val subStageId: String?,
    val subStageName: String?,
    val owner: String?,
    val source: String?,
    val nextFollowUpAt: Long?,
    val fields: List<LeadFieldValue>,
    val tasks: List<TaskRow>,
    val history: List<HistoryRow>,
)
