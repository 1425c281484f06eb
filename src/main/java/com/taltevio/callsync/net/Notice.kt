package com.taltevio.callsync.net

// تنبيه للمستخدم، مرتبط اختياريًا بعميل
data class Notice(
    val id: String,
    val kind: String,
    val title: String,
    val body: String?,
    val leadId: String?,
    val at: Long,
)
