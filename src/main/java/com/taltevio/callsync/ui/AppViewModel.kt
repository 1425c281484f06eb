/*
 * Holds the screen state for sign-in, recent calls and note saving, reading the stored session and
 * sync status from Prefs as StateFlows. signIn checks its input, registers the device with the
 * CRM, saves the returned login, then schedules background sync, runs one sync at once and may
 * start the call bridge; signOut undoes these steps. loadRecent first shows the calls read from
 * the device, then fills in leads one phone number at a time. saveNote works only after openNote,
 * because it takes the lead from the call stored in noteState.
 */
package com.taltevio.callsync.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taltevio.callsync.BuildConfig
import com.taltevio.callsync.calling.CallBridgeService
import com.taltevio.callsync.data.CallReader
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.data.Session
import com.taltevio.callsync.data.SyncStatus
import com.taltevio.callsync.net.Api
import com.taltevio.callsync.sync.SyncScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)

    /**
     * WhileSubscribed(5_000) keeps collecting for five seconds after the last subscriber leaves,
     * so a brief gap does not restart the upstream flow. The blank session with a null token is
     * shown until Prefs emits its first value.
     */
    val session: StateFlow<Session> = prefs.session
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Session("", null, "", ""))

    val status: StateFlow<SyncStatus> = prefs.status
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
            SyncStatus(0, 0, "", true, 0))

    val syncing: StateFlow<Boolean> = SyncScheduler.isRunning(app)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val _loginState = MutableStateFlow(LoginState())
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    private val _recent = MutableStateFlow<List<RecentCall>>(emptyList())
    val recent: StateFlow<List<RecentCall>> = _recent.asStateFlow()

    private val _noteState = MutableStateFlow(NoteState())
    val noteState: StateFlow<NoteState> = _noteState.asStateFlow()

    fun defaultBaseUrl(): String = BuildConfig.DEFAULT_BASE_URL

    // --- login ------------------------------------------------------------

    fun signIn(baseUrl: String, email: String, password: String) {
        val clean = Api.normalizeBaseUrl(baseUrl)
        // These checks run before busy is set, so a bad entry replaces any earlier state with just
        // an error.
        if (clean.isBlank()) { _loginState.value = LoginState(error = "Enter your CRM address."); return }
        if (email.isBlank() || password.isBlank()) {
            _loginState.value = LoginState(error = "Enter your email and password."); return
        }
        _loginState.value = LoginState(busy = true)
        viewModelScope.launch {
            try {
                // trim drops the joining space at either end when the manufacturer or the model is
                // empty.
                val device = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                val login = Api(clean).register(email.trim(), password, device)
                prefs.saveLogin(clean, login.token, login.userName, login.organizationName)
                SyncScheduler.schedule(getApplication())
                SyncScheduler.syncNow(getApplication())
                // The call bridge is started only when web calls are enabled in Prefs.
                if (prefs.webCallsEnabled()) CallBridgeService.start(getApplication())
                _loginState.value = LoginState()
            } catch (e: Api.ApiException) {
                _loginState.value = LoginState(error = e.message)
            } catch (e: Exception) {
                _loginState.value =
                    LoginState(error = "Could not reach the CRM. Check the address and your connection.")
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Sync work and the call service are stopped before the stored login is cleared, and
            // then the recent list is emptied.
            SyncScheduler.cancel(getApplication())
            CallBridgeService.stop(getApplication())
            prefs.clearLogin()
            _recent.value = emptyList()
        }
    }

    fun syncNow() { SyncScheduler.syncNow(getApplication()) }

    // --- recent calls -----------------------------------------------------

    fun loadRecent() {
        val ctx = getApplication<Application>()
        if (!CallReader.hasPermission(ctx)) return
        viewModelScope.launch {
            // Three days back: 3 × 24 × 60 × 60,000 = 259,200,000 ms. At most 40 calls are read,
            // and they are sorted newest first.
            val since = System.currentTimeMillis() - 3 * 24 * 60 * 60_000L
            val calls = CallReader.read(ctx, since, limit = 40).sortedByDescending { it.startedAt }
            _recent.value = calls.map { RecentCall(it) }

            // Look up leads for the phone numbers we can see.
            val token = prefs.currentSession().token ?: return@launch
            val api = Api(prefs.currentSession().baseUrl, token)
            // distinct looks each number up once, even when it appears in several calls. Each
            // result updates every row with that number, so the list fills in one number at a
            // time.
            for (phone in calls.map { it.phone }.distinct()) {
                // A failed lookup is treated like "no lead". The row is still marked resolved with
                // a null lead.
                val lead = try { api.lookup(phone) } catch (e: Exception) { null }
                _recent.value = _recent.value.map {
                    if (it.call.phone == phone) it.copy(lead = lead, resolved = true) else it
                }
            }
        }
    }

    // --- note + follow-up -------------------------------------------------

    fun openNote(call: RecentCall) { _noteState.value = NoteState(call = call) }
    fun dismissNote() { _noteState.value = NoteState() }

    fun saveNote(note: String, followUpAt: Long?) {
        val current = _noteState.value
        val lead = current.call?.lead
        // Calls with no lead cannot take a note, and the error is kept next to the open call.
        if (lead == null) {
            _noteState.value = current.copy(error = "This number is not a lead yet. Add it in the CRM first.")
            return
        }
        if (note.isBlank() && followUpAt == null) {
            _noteState.value = current.copy(error = "Write a note or set a follow-up.")
            return
        }
        _noteState.value = current.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                val session = prefs.currentSession()
                val api = Api(session.baseUrl, session.token)
                // A blank note is sent as null, so a save with only a follow-up time still goes
                // through.
                api.saveNote(lead.id, note.ifBlank { null }, followUpAt, "Follow up with ${lead.name}")
                // On success the whole state is replaced, which drops the call and leaves only
                // saved set to true.
                _noteState.value = NoteState(saved = true)
            } catch (e: Api.ApiException) {
                // Reads the live state rather than `current`, and only clears `busy` and sets
                // the error.
                _noteState.value = _noteState.value.copy(busy = false, error = e.message)
            } catch (e: Exception) {
                _noteState.value = _noteState.value.copy(busy = false, error = "Could not reach the CRM.")
            }
        }
    }
}
