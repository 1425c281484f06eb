package com.taltevio.callsync.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat

/** Reads the phone's call log. */
object CallReader {
    /** Why the last read failed, or null after a good read; shown by the phone check card. */
    @Volatile
    var lastError: String? = null
        private set

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    /** Calls after [since] (epoch ms), oldest first, at most [limit]; empty when the log can't be read. */
    fun read(ctx: Context, since: Long, limit: Int): List<CallRecord> {
        val uri = CallLog.Calls.CONTENT_URI.buildUpon()
            .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, limit.toString())
            .build()
        val columns = arrayOf(
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
            CallLog.Calls.DATE, CallLog.Calls.DURATION,
        )
        val calls = mutableListOf<CallRecord>()
        try {
            ctx.contentResolver.query(
                uri, columns, "${CallLog.Calls.DATE} > ?", arrayOf(since.toString()),
                "${CallLog.Calls.DATE} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val type = c.getInt(2)
                    val duration = c.getInt(4)
                    calls += CallRecord(
                        externalId = c.getLong(0).toString(),
                        phone = c.getString(1) ?: "",
                        direction = if (type == CallLog.Calls.OUTGOING_TYPE) "OUTGOING" else "INCOMING",
                        status = statusOf(type, duration),
                        durationSec = duration,
                        startedAt = c.getLong(3),
                    )
                }
            }
            lastError = null
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
        }
        return calls
    }

    // An outgoing call with no talk time was not picked up.
    private fun statusOf(type: Int, duration: Int): String = when (type) {
        CallLog.Calls.MISSED_TYPE, CallLog.Calls.VOICEMAIL_TYPE -> "MISSED"
        CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> "REJECTED"
        CallLog.Calls.OUTGOING_TYPE -> if (duration > 0) "ANSWERED" else "NO_ANSWER"
        else -> "ANSWERED"
    }
}
