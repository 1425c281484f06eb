package com.taltevio.callsync.net

/** A sub-stage nested under a [Stage]. */
data class SubStage(val id: String, val name: String)
