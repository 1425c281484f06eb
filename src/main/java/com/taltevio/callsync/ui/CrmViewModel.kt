/*
 * Backs the app's CRM screens with one state flow each for home, dashboard, leads, lead detail,
 * tasks and quick-add, plus two boolean flows that ask the UI to request the call or location
 * permission. Each public action first sets a loading or busy flag. It then launches a coroutine
 * in viewModelScope that builds an Api from the stored session, calls it, and copies either the
 * reply or a user-facing message into the matching flow. Every failure passes through handleAuth,
 * which drops the login on a 401, and messageOf. Stale replies are dropped by comparing the chosen
 * task chip, a leads reset counter or the open lead id. Writes such as stage changes, notes, task
 * completion and quick-add reload the flows they affect.
 */
package com.taltevio.callsync.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taltevio.callsync.calling.Dialer
import com.taltevio.callsync.data.Locator
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.net.Api
import com.taltevio.callsync.net.Dashboard
import com.taltevio.callsync.net.LeadDetail
import com.taltevio.callsync.net.LeadRow
import com.taltevio.callsync.net.Me
import com.taltevio.callsync.net.QueueStats
import com.taltevio.callsync.net.QuickAddForm
import com.taltevio.callsync.net.TaskRow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the CRM state for the app shell: me, dashboard, leads, lead detail,
 * tasks and quick-add.
 */
class CrmViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The session is read from prefs on every api() call, so a new or cleared login applies to the
     * next request.
     */
    private val prefs = Prefs(app)

    /**
     * me stays null until the first refresh succeeds, and toggleAttendance does nothing while it
     * is null; stats are filled by a separate request.
     */
    data class HomeState(
        val me: Me? = null,
        val loading: Boolean = false,
        val error: String? = null,
        val attendanceBusy: Boolean = false,
        val stats: QueueStats? = null,
    )

    /**
     * status is the chosen chip. loadTasks writes it before sending the request, so a reply can be
     * checked against the chip that is current when it arrives.
     */
    data class TasksState(
        val status: String = "TODAY",
        val rows: List<TaskRow> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
    )

    /**
     * page is the last page loaded. An append asks for page + 1 and a reset asks for page 1. rows
     * keeps the lead rows from every page loaded since the last reset.
     */
    data class LeadsState(
        val query: String = "",
        val filter: String = "all",
        val stageId: String? = null,
        // Advanced filters. Empty = not applied.
        val ownerId: String? = null,
        val sourceId: String? = null,
        val fieldFilters: Map<String, List<String>> = emptyMap(),
        val rows: List<LeadRow> = emptyList(),
        val total: Int = 0,
        val page: Int = 1,
        val hasMore: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
    )

    /**
     * busy covers a stage change or note save in flight; reloadLead or the failure path clears it.
     */
    data class DetailState(
        val lead: LeadDetail? = null,
        val loading: Boolean = false,
        val error: String? = null,
        val busy: Boolean = false,
    )

    /**
     * Each area exposes a read-only StateFlow over a private MutableStateFlow, so only this class
     * changes screen state.
     */
    private val _home = MutableStateFlow(HomeState())
    val home: StateFlow<HomeState> = _home.asStateFlow()

    // Dashboard data.
    data class DashboardState(
        val data: Dashboard? = null,
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _dashboard = MutableStateFlow(DashboardState())
    val dashboard: StateFlow<DashboardState> = _dashboard.asStateFlow()

    private val _leads = MutableStateFlow(LeadsState())
    val leads: StateFlow<LeadsState> = _leads.asStateFlow()

    private val _detail = MutableStateFlow(DetailState())
    val detail: StateFlow<DetailState> = _detail.asStateFlow()

    private val _tasks = MutableStateFlow(TasksState())
    val tasks: StateFlow<TasksState> = _tasks.asStateFlow()

    // "+ Lead" quick-add: the form plus the values being typed.
    data class QuickAddState(
        val open: Boolean = false,
        val form: QuickAddForm? = null,
        val values: Map<String, String> = emptyMap(),
        val sourceId: String? = null,
        val loading: Boolean = false,
        val saving: Boolean = false,
        val error: String? = null,
    )

    /**
     * Closing and a successful submit both replace this with a default QuickAddState, which also
     * discards typed values.
     */
    private val _quickAdd = MutableStateFlow(QuickAddState())
    val quickAdd: StateFlow<QuickAddState> = _quickAdd.asStateFlow()

    // Permission requests for the UI to act on.
    private val _needsCallPermission = MutableStateFlow(false)
    /**
     * Each flag stays true until the UI calls the matching ...PermissionRequested method.
     */
    val needsCallPermission: StateFlow<Boolean> = _needsCallPermission.asStateFlow()
    private val _needsLocationPermission = MutableStateFlow(false)
    val needsLocationPermission: StateFlow<Boolean> = _needsLocationPermission.asStateFlow()

    /**
     * A new Api is built for each request from the current session's base URL and token.
     */
    private suspend fun api(): Api {
        val s = prefs.currentSession()
        return Api(s.baseUrl, s.token)
    }

    private fun toast(message: String) {
        val app = getApplication<Application>()
        // Messages over 40 characters stay longer. For example, "Task completed." is short, while
        // "Allow location access, then tap Check in again." (47 characters) gets LENGTH_LONG.
        Toast.makeText(app, message, if (message.length > 40) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * An ApiException shows its own message, falling back to a generic text when that is null; any
     * other exception type gets the connection hint.
     */
    private fun messageOf(error: Exception): String = when (error) {
        is Api.ApiException -> error.message ?: "Request failed."
        else -> "Could not reach the CRM. Check your connection."
    }

    /**
     * Only a 401 ApiException clears the login. Nothing is rethrown, so callers still record their
     * error state afterwards.
     */
    private suspend fun handleAuth(error: Exception) {
        if (error is Api.ApiException && error.status == 401) {
            // Session revoked or expired: drop the stored login.
            prefs.clearLogin()
        }
    }

    // ---- Home ---------------------------------------------------------------

    fun refreshHome() {
        _home.value = _home.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // On failure me keeps its previous value, because the catch copy changes only
                // loading and error.
                val me = api().me()
                _home.value = _home.value.copy(me = me, loading = false)
            } catch (e: Exception) {
                handleAuth(e)
                _home.value = _home.value.copy(loading = false, error = messageOf(e))
            }
        }
        // Live queue stats load on their own, so the identity rows don't wait for them; a failure
        // leaves stats null.
        viewModelScope.launch {
            // A failure here sets stats to null and does not go through handleAuth.
            val stats = runCatching { api().queueStats() }.getOrNull()
            _home.value = _home.value.copy(stats = stats)
        }
        // Refresh tasks and the dashboard along with home.
        loadTasks(_tasks.value.status)
        loadDashboard()
    }

    /** Loads the dashboard. */
    fun loadDashboard() {
        _dashboard.value = _dashboard.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val d = api().dashboard()
                // Success replaces the whole state, which resets loading and error; a failure
                // keeps the last dashboard data.
                _dashboard.value = DashboardState(data = d)
            } catch (e: Exception) {
                handleAuth(e)
                _dashboard.value = _dashboard.value.copy(loading = false, error = messageOf(e))
            }
        }
    }

    /** Check in (with GPS when available) or out. */
    fun toggleAttendance() {
        val me = _home.value.me ?: return
        // A non-null checkedInAt means the user is checked in, so the tap checks out; a fix is
        // also taken and sent for check-out.
        val action = if (me.checkedInAt != null) "out" else "in"
        _home.value = _home.value.copy(attendanceBusy = true)
        viewModelScope.launch {
            try {
                val fix = Locator.currentFix(getApplication())
                // No fix and no permission: ask for it; stop here if location is required.
                if (action == "in" && fix == null && !Locator.hasPermission(getApplication())) {
                    _needsLocationPermission.value = true
                    if (me.locationRequired) {
                        toast("Allow location access, then tap Check in again.")
                        _home.value = _home.value.copy(attendanceBusy = false)
                        return@launch
                    }
                }
                // This catches the case where permission is granted but no fix came back, while
                // location is required.
                if (action == "in" && fix == null && me.locationRequired) {
                    toast("Turn on location (GPS) on this phone, then tap Check in again.")
                    _home.value = _home.value.copy(attendanceBusy = false)
                    return@launch
                }
                api().attendance(action, fix)
                toast(
                    when {
                        action == "out" -> "Checked out."
                        fix == null -> "Checked in without a location."
                        else -> "Checked in."
                    }
                )
                // attendanceBusy is cleared before refreshHome so the button re-enables;
                // refreshHome reloads me so checkedInAt reflects the new state.
                _home.value = _home.value.copy(attendanceBusy = false)
                refreshHome()
            } catch (e: Exception) {
                handleAuth(e)
                _home.value = _home.value.copy(attendanceBusy = false)
                toast(messageOf(e))
            }
        }
    }

    // ---- Tasks --------------------------------------------------------------

    fun loadTasks(status: String) {
        // Picking one chip and then another quickly starts two requests. The first reply finds a
        // different status and is dropped, and the second reply clears loading.
        _tasks.value = _tasks.value.copy(status = status, loading = true, error = null)
        viewModelScope.launch {
            try {
                val rows = api().tasks(status)
                // A reply for a chip that is no longer the chosen one is dropped.
                if (_tasks.value.status != status) return@launch
                _tasks.value = _tasks.value.copy(rows = rows, loading = false)
            } catch (e: Exception) {
                handleAuth(e)
                // A failure for an old chip is ignored too, leaving loading for the current
                // request to settle.
                if (_tasks.value.status == status) _tasks.value = _tasks.value.copy(loading = false, error = messageOf(e))
            }
        }
    }

    /** Mark a finished task done from the list. Form-required tasks must be
     *  completed on the web. */
    fun completeTask(task: TaskRow) {
        // Tasks that need a form never reach the API.
        if (task.needsForm) {
            toast("This task opens a form. Complete it in the CRM on the website.")
            return
        }
        viewModelScope.launch {
            try {
                // No loading flag is set, and the row is removed only after the server accepts the
                // completion.
                api().completeTask(task.id)
                toast("Task completed.")
                // Reflect it everywhere: the list, and an open lead's panel.
                _tasks.value = _tasks.value.copy(
                    rows = _tasks.value.rows.filter { it.id != task.id }
                )
                // The open lead's own task list is filtered as well, so the panel does not keep
                // showing the finished task.
                _detail.value.lead?.let { lead ->
                    _detail.value = _detail.value.copy(
                        lead = lead.copy(tasks = lead.tasks.filter { it.id != task.id })
                    )
                }
            } catch (e: Exception) {
                handleAuth(e)
                toast(messageOf(e))
            }
        }
    }

    // ---- Leads --------------------------------------------------------------

    private var searchJob: Job? = null

    fun setQuery(query: String) {
        // The query is stored at once so the field shows it. Each call cancels the pending search,
        // so loadLeads runs only after 400 ms without another keystroke.
        _leads.value = _leads.value.copy(query = query)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(400) // debounce keystrokes
            loadLeads(reset = true)
        }
    }

    fun setFilter(filter: String) {
        _leads.value = _leads.value.copy(filter = filter)
        // Filter and stage changes reload immediately, without the search debounce.
        loadLeads(reset = true)
    }

    fun setStage(stageId: String?) {
        _leads.value = _leads.value.copy(stageId = stageId)
        loadLeads(reset = true)
    }

    /** Applies the advanced-filter sheet (everything except quick chips/search). */
    fun applyFilters(
        filter: String,
        stageId: String?,
        ownerId: String?,
        sourceId: String?,
        fieldFilters: Map<String, List<String>>,
    ) {
        // Field filters with empty value lists are dropped, so they are not sent and not counted.
        // For example, {"city": [], "tag": ["hot"]} keeps only tag.
        val cleaned = fieldFilters.filterValues { it.isNotEmpty() }
        _leads.value = _leads.value.copy(
            filter = filter,
            stageId = stageId,
            ownerId = ownerId,
            sourceId = sourceId,
            fieldFilters = cleaned,
        )
        loadLeads(reset = true)
    }

    fun clearFilters() {
        // The search query is left as it is.
        _leads.value = _leads.value.copy(
            filter = "all", stageId = null, ownerId = null, sourceId = null,
            fieldFilters = emptyMap(),
        )
        loadLeads(reset = true)
    }

    /** How many advanced filters are active. */
    fun activeFilterCount(state: LeadsState): Int {
        var n = 0
        // The search query is not counted. For example, a filter other than "all", a set stageId
        // and one non-empty field filter give 3.
        if (state.filter != "all") n++
        if (state.stageId != null) n++
        if (state.ownerId != null) n++
        if (state.sourceId != null) n++
        n += state.fieldFilters.count { it.value.isNotEmpty() }
        return n
    }

    // Counts the resets, so a reply to a request made before the latest reset is dropped.
    private var leadsGeneration = 0

    fun loadLeads(reset: Boolean) {
        val current = _leads.value
        // An append is ignored while any load runs. A reset always proceeds and raises the
        // generation, so replies to earlier requests are discarded.
        if (current.loading && !reset) return
        val nextPage = if (reset) 1 else current.page + 1
        // For example, leadsGeneration is 2 and an append is in flight when a reset makes it 3;
        // the append's reply carries 2 and is dropped.
        val generation = if (reset) ++leadsGeneration else leadsGeneration
        _leads.value = current.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // The request parameters come from the snapshot taken before launch, not from
                // later state.
                val page = api().leads(
                    query = current.query,
                    filter = current.filter,
                    stageId = current.stageId,
                    page = nextPage,
                    ownerId = current.ownerId,
                    sourceId = current.sourceId,
                    fields = current.fieldFilters,
                )
                if (generation != leadsGeneration) return@launch
                // The append concatenates onto the rows present when the reply lands. page
                // advances only on success, so a failed append retries the same page next time.
                val merged = if (reset) page.leads else _leads.value.rows + page.leads
                _leads.value = _leads.value.copy(
                    rows = merged,
                    total = page.total,
                    page = nextPage,
                    hasMore = page.hasMore,
                    loading = false,
                )
            } catch (e: Exception) {
                handleAuth(e)
                // Failures from superseded requests leave the state alone.
                if (generation == leadsGeneration) _leads.value = _leads.value.copy(loading = false, error = messageOf(e))
            }
        }
    }

    // ---- Lead detail --------------------------------------------------------

    // The lead the detail panel is for; a reply for any other lead is dropped.
    private var detailId: String? = null

    fun openLead(id: String) {
        // detailId is set before the request so replies for a previously opened lead are dropped,
        // and the state is reset so the old lead is not shown meanwhile.
        detailId = id
        _detail.value = DetailState(loading = true)
        reloadLead(id)
    }

    fun closeLead() {
        // Clearing detailId makes any in-flight reply for the closed lead be ignored.
        detailId = null
        _detail.value = DetailState()
    }

    /**
     * This does not set loading itself; openLead does. Both paths clear busy, which ends the busy
     * state started by changeStage or saveNote.
     */
    private fun reloadLead(id: String) {
        viewModelScope.launch {
            try {
                val lead = api().lead(id)
                if (id != detailId) return@launch
                _detail.value = _detail.value.copy(lead = lead, loading = false, error = null, busy = false)
            } catch (e: Exception) {
                handleAuth(e)
                if (id == detailId) _detail.value = _detail.value.copy(loading = false, error = messageOf(e), busy = false)
            }
        }
    }

    fun changeStage(stageId: String, subStageId: String?, note: String?, onDone: () -> Unit) {
        // Without a loaded lead, the call does nothing.
        val lead = _detail.value.lead ?: return
        _detail.value = _detail.value.copy(busy = true)
        viewModelScope.launch {
            try {
                api().changeStage(lead.id, stageId, subStageId, note)
                toast("Stage updated.")
                // onDone runs before the detail reload and the list reset are launched. The list
                // reset shows the new stage in the leads list.
                onDone()
                reloadLead(lead.id)
                loadLeads(reset = true) // reflect the new stage in the list
            } catch (e: Exception) {
                handleAuth(e)
                _detail.value = _detail.value.copy(busy = false)
                toast(messageOf(e))
            }
        }
    }

    fun saveNote(note: String, onDone: () -> Unit) {
        val lead = _detail.value.lead ?: return
        // A blank note is ignored without any message.
        if (note.isBlank()) return
        _detail.value = _detail.value.copy(busy = true)
        viewModelScope.launch {
            try {
                api().saveNote(lead.id, note, null, null)
                toast("Note saved.")
                onDone()
                reloadLead(lead.id)
            } catch (e: Exception) {
                handleAuth(e)
                _detail.value = _detail.value.copy(busy = false)
                toast(messageOf(e))
            }
        }
    }

    // ---- Phone --------------------------------------------------------------

    fun callLead(leadId: String, field: String = "phone") {
        viewModelScope.launch {
            try {
                // The number to dial comes from the server for the given lead field, "phone" by
                // default.
                val number = api().dialNumber(leadId, field)
                place(number)
            } catch (e: Exception) {
                handleAuth(e)
                toast(messageOf(e))
            }
        }
    }

    private fun place(number: String) {
        val app = getApplication<Application>()
        // Without the permission, only the request flag and a toast are raised. The user has to
        // tap call again after granting it. A non-null result from Dialer.call is shown as a
        // toast.
        if (!Dialer.hasCallPermission(app)) {
            // Ask the UI to request the permission.
            _needsCallPermission.value = true
            toast("Allow the Phone permission so Fieldline can dial for you.")
            return
        }
        Dialer.call(app, number)?.let { toast(it) }
    }

    /** Opens a WhatsApp chat with the lead, optionally with message text. */
    fun whatsappLead(leadId: String, message: String = "") {
        viewModelScope.launch {
            try {
                // The number is fetched from the lead's "phone" field.
                val number = api().dialNumber(leadId, "phone", "whatsapp")
                openWhatsApp(number, message)
            } catch (e: Exception) {
                handleAuth(e)
                toast(messageOf(e))
            }
        }
    }

    private fun openWhatsApp(number: String, message: String) {
        // wa.me wants digits only, country code included.
        val digits = number.filter { it.isDigit() }.let {
            if (it.length == 10) "91$it" else it
        }
        val url = StringBuilder("https://wa.me/").append(digits)
        // Uri.encode percent-encodes the message; a blank message adds no text parameter.
        if (message.isNotBlank()) url.append("?text=").append(Uri.encode(message))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            getApplication<Application>().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Shown when no activity resolves the link.
            toast("WhatsApp is not installed on this phone.")
        }
    }

    // ---- Quick-add lead ------------------------------------------------------

    fun openQuickAdd() {
        // Opening starts from a fresh state, discarding any values typed earlier.
        _quickAdd.value = QuickAddState(open = true, loading = true)
        viewModelScope.launch {
            try {
                val form = api().quickAddForm()
                _quickAdd.value = _quickAdd.value.copy(form = form, loading = false)
            } catch (e: Exception) {
                handleAuth(e)
                _quickAdd.value = _quickAdd.value.copy(loading = false, error = messageOf(e))
            }
        }
    }

    fun closeQuickAdd() { _quickAdd.value = QuickAddState() }

    fun setQuickField(key: String, value: String) {
        val s = _quickAdd.value
        // Adding the pair replaces any earlier value for that key. Clearing error removes the
        // validation message once the user edits.
        _quickAdd.value = s.copy(values = s.values + (key to value), error = null)
    }

    fun setQuickSource(id: String?) { _quickAdd.value = _quickAdd.value.copy(sourceId = id, error = null) }

    fun submitQuickAdd() {
        val s = _quickAdd.value
        // A second tap while saving, or a tap before the form has loaded, does nothing.
        if (s.saving) return
        val form = s.form ?: return
        // Client-side required check before sending.
        val missing = form.fields.filter { it.required && s.values[it.key].isNullOrBlank() }
        if (missing.isNotEmpty()) {
            _quickAdd.value = s.copy(error = "Still needed: " + missing.joinToString(", ") { it.label })
            return
        }
        // The source is checked only after the required fields pass, so one error shows at a time.
        if (form.sourceRequired && s.sourceId.isNullOrBlank()) {
            _quickAdd.value = s.copy(error = "Choose where this lead came from.")
            return
        }
        _quickAdd.value = s.copy(saving = true, error = null)
        viewModelScope.launch {
            try {
                // The values and source sent are from the snapshot s taken when submit was tapped.
                val code = api().createQuickLead(s.values, s.sourceId)
                // On success the sheet closes and the leads list and home are reloaded; home in
                // turn reloads tasks and the dashboard.
                _quickAdd.value = QuickAddState() // close
                toast(if (code.isBlank()) "Lead added" else "Lead $code added")
                loadLeads(reset = true)
                refreshHome()
            } catch (e: Exception) {
                handleAuth(e)
                // On failure the sheet stays open with its values, so the user can retry.
                _quickAdd.value = _quickAdd.value.copy(saving = false, error = messageOf(e))
            }
        }
    }

    /** The UI acknowledges the permission request. */
    fun callPermissionRequested() { _needsCallPermission.value = false }
    /**
     * The UI calls these after launching the system request, so the same flag does not prompt
     * twice.
     */
    fun locationPermissionRequested() { _needsLocationPermission.value = false }
}
