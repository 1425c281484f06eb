package com.taltevio.callsync.net

/** Результат регистрации устройства. */
data class Registration(
    val token: String,
    val deviceId: String,
    val userName: String,
    val organizationName: String,
)
