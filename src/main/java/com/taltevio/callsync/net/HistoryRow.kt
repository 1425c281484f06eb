/*
 * Holds one entry of a lead's history list; detail and by may be null.
 */
package com.taltevio.callsync.net

data class HistoryRow(val id: String, val at: Long, val title: String, val detail: String?, val by: String?)
