package com.taltevio.callsync.data

/** The stored login; a blank or missing token means signed out. */
data class Session(
    val baseUrl: String,
    val token: String?,
    val userName: String,
    val orgName: String,
    val useErp: Boolean = false,
) {
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
}
