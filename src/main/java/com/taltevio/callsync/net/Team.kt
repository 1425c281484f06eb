package com.taltevio.callsync.net

/** The CRM team the user belongs to. */
data class Team(val name: String)
