package com.taltevio.callsync.net

/** Count of one activity type, with its display colour. */
data class TypeCount(val name: String, val color: String, val count: Int)
