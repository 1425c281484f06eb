/*
 * One entry of Dashboard's per-day call list, holding a label, total calls, connected calls and
 * minutes.
 */
package com.taltevio.callsync.net

data class DayCalls(val label: String, val total: Int, val connected: Int, val minutes: Int)
