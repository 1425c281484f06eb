/*
 * Persists the login, sync progress and two feature toggles in one Preferences DataStore, and
 * exposes them as Flows that re-emit on every change, plus one-shot suspend reads built on
 * first(). Each write goes through store.edit, which applies all changes in its block together.
 * saveLogin and clearLogin set and reset the login, and recordSync folds a sync result into the
 * stored progress and status.
 */
package com.taltevio.callsync.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one shared DataStore per process for the file named "callsync", whichever
 * Context it is read from.
 */
val Context.dataStore by preferencesDataStore(name = "callsync")

class Prefs(context: Context) {
    // The application context keeps the store from holding on to a short-lived Activity or Service
    // context.
    private val store = context.applicationContext.dataStore

    /** Whether the phone dials the calls that the CRM asks for. On by default. */
    val webCalls: Flow<Boolean> = store.data.map { it[Keys.WEB_CALLS] ?: true }
    // first() reads the current value once and stops collecting, so it suits one-off checks
    // outside a Flow.
    suspend fun webCallsEnabled(): Boolean = webCalls.first()
    suspend fun setWebCalls(enabled: Boolean) {
        store.edit { it[Keys.WEB_CALLS] = enabled }
    }

    /** Whether caller ID is on. On by default. */
    val callerId: Flow<Boolean> = store.data.map { it[Keys.CALLER_ID] ?: true }
    suspend fun callerIdEnabled(): Boolean = callerId.first()
    suspend fun setCallerId(enabled: Boolean) {
        store.edit { it[Keys.CALLER_ID] = enabled }
    }

    // A missing token stays null while the other fields fall back to empty strings.
    val session: Flow<Session> = store.data.map {
        Session(
            baseUrl = it[Keys.BASE_URL] ?: "",
            token = it[Keys.TOKEN],
            userName = it[Keys.USER_NAME] ?: "",
            orgName = it[Keys.ORG_NAME] ?: "",
        )
    }

    val status: Flow<SyncStatus> = store.data.map {
        SyncStatus(
            it[Keys.LAST_CALL_AT] ?: 0L,
            it[Keys.LAST_SYNC_AT] ?: 0L,
            it[Keys.LAST_SYNC_MESSAGE] ?: "",
            it[Keys.LAST_SYNC_OK] ?: true,
            it[Keys.SYNCED_TOTAL] ?: 0L,
        )
    }

    suspend fun currentSession(): Session = session.first()

    // One edit block writes all four fields together, so readers never see a half-saved login.
    suspend fun saveLogin(baseUrl: String, token: String, userName: String, orgName: String) {
        store.edit {
            it[Keys.BASE_URL] = baseUrl
            it[Keys.TOKEN] = token
            it[Keys.USER_NAME] = userName
            it[Keys.ORG_NAME] = orgName
        }
    }

    // Base URL, the two toggles and LAST_SYNC_OK are left as they are.
    suspend fun clearLogin() {
        store.edit {
            it.remove(Keys.TOKEN)
            it.remove(Keys.USER_NAME)
            it.remove(Keys.ORG_NAME)
            // Sync progress and status are reset on logout.
            it.remove(Keys.LAST_CALL_AT)
            it.remove(Keys.LAST_SYNC_AT)
            it.remove(Keys.LAST_SYNC_MESSAGE)
            it.remove(Keys.SYNCED_TOTAL)
        }
    }

    suspend fun setBaseUrl(url: String) {
        store.edit { it[Keys.BASE_URL] = url }
    }

    suspend fun recordSync(newestCallAt: Long, created: Int, message: String, ok: Boolean) {
        store.edit {
            // LAST_CALL_AT only moves forward: with 5000 stored, a newestCallAt of 4000 leaves
            // 5000.
            if (newestCallAt > (it[Keys.LAST_CALL_AT] ?: 0L)) it[Keys.LAST_CALL_AT] = newestCallAt
            it[Keys.LAST_SYNC_AT] = System.currentTimeMillis()
            it[Keys.LAST_SYNC_MESSAGE] = message
            it[Keys.LAST_SYNC_OK] = ok
            // With a total of 10 and created 3 the total becomes 13, while zero or a negative
            // count leaves it unchanged.
            if (created > 0) it[Keys.SYNCED_TOTAL] = (it[Keys.SYNCED_TOTAL] ?: 0L) + created
        }
    }

    // These key strings are the names stored on disk, so renaming one orphans any value already
    // saved under it.
    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val TOKEN = stringPreferencesKey("token")
        val USER_NAME = stringPreferencesKey("user_name")
        val ORG_NAME = stringPreferencesKey("org_name")
        val LAST_CALL_AT = longPreferencesKey("last_call_at")
        val LAST_SYNC_AT = longPreferencesKey("last_sync_at")
        val LAST_SYNC_MESSAGE = stringPreferencesKey("last_sync_message")
        val LAST_SYNC_OK = booleanPreferencesKey("last_sync_ok")
        val SYNCED_TOTAL = longPreferencesKey("synced_total")
        val WEB_CALLS = booleanPreferencesKey("web_calls")
        val CALLER_ID = booleanPreferencesKey("caller_id")
    }
}
