package com.taltevio.callsync.net

/** A pickable item (owner, source or form option): its id and display name. */
data class Choice(val id: String, val name: String)
