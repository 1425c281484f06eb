package com.taltevio.callsync.net

/** Result of registering the device. */
data class Registration(
    val token: String,
    val deviceId: String,
    val userName: String,
    val organizationName: String,
)
