// Stand-in for the phone's call log (CallLog's "call_log" content provider), used by tests and
// the launcher; not part of the app.
package com.taltevio.callsync.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Keeps calls in an in-memory SQLite table with the CallLog.Calls columns the app reads. */
class CallLogProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calls (${CallLog.Calls._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${CallLog.Calls.NUMBER} TEXT, ${CallLog.Calls.TYPE} INTEGER, " +
                "${CallLog.Calls.DATE} INTEGER, ${CallLog.Calls.DURATION} INTEGER)"
        )
        return true
    }

    /** Honours the "limit" query parameter the way the phone's provider does. */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor = db.query(
        "calls", projection, selection, selectionArgs, null, null, sortOrder,
        uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY),
    )

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insert("calls", null, values))

    override fun getType(uri: Uri): String = CallLog.Calls.CONTENT_TYPE
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** Registers a fresh, empty call log for the running Robolectric app. */
        fun install(): CallLogProvider =
            Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)

        /** Adds one call; [type] is a CallLog.Calls type such as INCOMING_TYPE. */
        fun addCall(number: String, type: Int, date: Long, durationSec: Int): Uri =
            RuntimeEnvironment.getApplication().contentResolver.insert(
                CallLog.Calls.CONTENT_URI,
                ContentValues().apply {
                    put(CallLog.Calls.NUMBER, number)
                    put(CallLog.Calls.TYPE, type)
                    put(CallLog.Calls.DATE, date)
                    put(CallLog.Calls.DURATION, durationSec)
                },
            )!!
    }
}
