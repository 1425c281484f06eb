package com.taltevio.callsync.ui

/** One bar in a bar chart: a label with a primary and an optional secondary value. */
data class BarPoint(val label: String, val value: Int, val secondary: Int = 0)
