/*
 * Maps the app's calls to a CRM's mobile HTTP endpoints and turns the JSON replies into the app's
 * model objects. Each public suspend method builds a query path or JSON body, hands it to request,
 * and maps the reply, using the helpers that treat missing keys as 0, null or empty. The base URL
 * and token are fixed at construction, and every call opens and disconnects its own connection, so
 * the methods share no mutable state. Failures surface as ApiException from request, or as
 * JSONException where a mapper reads a key that must be present.
 */
package com.taltevio.callsync.net

import android.os.Build
import com.taltevio.callsync.BuildConfig
import com.taltevio.callsync.data.CallRecord
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the /api/mobile endpoints. Auth is a Bearer
 * mobile token. Requests run on the IO dispatcher.
 */
class Api(private val baseUrl: String, private val token: String? = null) {

    /**
     * Registration works with a null token, since request only adds the Authorization header when
     * one is given; of all the replies, only this one carries a token.
     */
    suspend fun register(email: String, password: String, deviceName: String): Registration {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("deviceName", deviceName)
            .put("platform", "android")
            .put("osVersion", Build.VERSION.RELEASE ?: "")
            .put("appVersion", BuildConfig.VERSION_NAME)
        val res = request("POST", "/api/mobile/register", body)
        // The token is read with getString, so a reply without it throws JSONException; the other
        // three fields fall back to an empty string.
        return Registration(
            token = res.getString("token"),
            deviceId = res.optString("deviceId"),
            userName = res.optString("userName"),
            organizationName = res.optString("organizationName"),
        )
    }

    /**
     * Each CallRecord becomes one array entry. An empty list still posts {"calls":[]}.
     */
    suspend fun sync(calls: List<CallRecord>): SyncResult {
        val arr = JSONArray()
        for (c in calls) {
            // startedAt goes through iso, so sub-second precision is dropped: 1500 ms becomes
            // "1970-01-01T00:00:01Z".
            arr.put(JSONObject()
                .put("externalId", c.externalId)
                .put("phone", c.phone)
                .put("direction", c.direction)
                .put("status", c.status)
                .put("duration", c.durationSec)
                .put("startedAt", iso(c.startedAt)))
        }
        val res = request("POST", "/api/mobile/sync", JSONObject().put("calls", arr))
        // optInt returns 0 for any count the server leaves out.
        return SyncResult(
            received = res.optInt("received"),
            created = res.optInt("created"),
            duplicates = res.optInt("duplicates"),
            rejected = res.optInt("rejected"),
            matched = res.optInt("matched"),
            unmatched = res.optInt("unmatched"),
        )
    }

    suspend fun lookup(phone: String): LeadMatch? {
        val res = request("GET", "/api/mobile/lookup?phone=${enc(phone)}")
        // A missing or false "found" and a missing "lead" object both give null, so callers can't
        // tell a no-match from an odd reply.
        if (!res.optBoolean("found")) return null
        val l = res.optJSONObject("lead") ?: return null
        return LeadMatch(l.optString("id"), l.optString("code"), l.optString("name"),
            l.optString("stage"), l.str("owner"))
    }

    /**
     * Blank notes are left out. The title is only sent inside the followUpAt branch, so a title
     * with a null date is dropped.
     */
    suspend fun saveNote(leadId: String, note: String?, followUpAt: Long?, followUpTitle: String?) {
        val body = JSONObject().put("leadId", leadId)
        if (!note.isNullOrBlank()) body.put("note", note)
        if (followUpAt != null) {
            body.put("followUpAt", iso(followUpAt))
            if (!followUpTitle.isNullOrBlank()) body.put("followUpTitle", followUpTitle)
        }
        request("POST", "/api/mobile/note", body)
    }

    // ── Dashboard data ────────────────────────────────────────────────────

    suspend fun me(): Me {
        // user, attendance, permissions, tasks, organization, stages and quickFilters must be
        // present or getJSONObject/getJSONArray throws. today, app, filters and pbx are optional.
        val r = request("GET", "/api/mobile/me")
        val u = r.getJSONObject("user")
        val a = r.getJSONObject("attendance")
        val p = r.getJSONObject("permissions")
        val t = r.getJSONObject("tasks")
        // hasOutboundAccess stays null when pbx or its "outboundAccess" key is absent, so
        // "unknown" differs from an explicit false. Missing "today" gives all-zero counts, and
        // missing "app" gives a latestVersionCode of 0.
        return Me(
            userName = u.optString("name"), role = u.optString("role"),
            organizationName = r.getJSONObject("organization").optString("name"),
            checkInRequired = a.optBoolean("required"),
            locationRequired = a.optBoolean("locationRequired"),
            checkedInAt = parseIso(a.str("checkedInAt")),
            lastCheckOutAt = parseIso(a.str("lastCheckOutAt")),
            canChangeStage = p.optBoolean("changeStage"),
            canEditTasks = p.optBoolean("editTasks"),
            stages = objects(r.getJSONArray("stages")).map { s ->
                Stage(s.getString("id"), s.optString("name"), s.optString("color"),
                    objects(s.optJSONArray("subStages")).map { ss -> SubStage(ss.getString("id"), ss.optString("name")) })
            },
            quickFilters = objects(r.getJSONArray("quickFilters")).map { QuickFilter(it.getString("key"), it.optString("label")) },
            tasksOverdue = t.optInt("overdue"), tasksToday = t.optInt("today"),
            today = r.optJSONObject("today").let { o ->
                TodaySummary(o?.optInt("followUpsToday") ?: 0, o?.optInt("followUpsOverdue") ?: 0,
                    o?.optInt("newToday") ?: 0, o?.optInt("callsToday") ?: 0,
                    o?.optInt("connectedToday") ?: 0, o?.optInt("admissionsThisMonth") ?: 0)
            },
            latestVersion = r.optJSONObject("app")?.str("latestVersion"),
            latestVersionCode = r.optJSONObject("app")?.optInt("latestVersionCode") ?: 0,
            downloadUrl = r.optJSONObject("app")?.str("downloadUrl"),
            filterFields = objects(r.optJSONObject("filters")?.optJSONArray("fields")).map { f ->
                FilterField(f.getString("key"), f.optString("label"), f.optString("type"),
                    objects(f.optJSONArray("options")).map { o -> FilterOption(o.optString("value"), o.optString("label")) })
            },
            owners = objects(r.optJSONObject("filters")?.optJSONArray("owners")).map { c -> Choice(c.getString("id"), c.optString("name")) },
            sources = objects(r.optJSONObject("filters")?.optJSONArray("sources")).map { c -> Choice(c.getString("id"), c.optString("name")) },
            pbxExtension = r.optJSONObject("pbx")?.str("extension"),
            queueName = r.optJSONObject("pbx")?.str("queueName"),
            queueExtension = r.optJSONObject("pbx")?.str("queueExtension"),
            team = r.optJSONObject("pbx")?.str("team")?.let { Team(it) },
            accessGroup = r.optJSONObject("pbx")?.str("accessGroup"),
            hasOutboundAccess = r.optJSONObject("pbx")?.takeIf { it.has("outboundAccess") }?.optBoolean("outboundAccess"),
        )
    }

    /** Live queue figures; missing counts read as 0. */
    suspend fun queueStats(): QueueStats {
        val r = request("GET", "/api/mobile/stats")
        return QueueStats(r.optInt("queueDepth"), r.optInt("callbacksPending"),
            r.optInt("todayTotal"), r.optInt("todayBusy"))
    }

    suspend fun dashboard(): Dashboard {
        // calls (with today, week, direction and byDay), leads (with byStage), tasks, activities
        // and recent are all required. Each recent item must carry a stage object.
        val r = request("GET", "/api/mobile/dashboard")
        val c = r.getJSONObject("calls")
        val d = r.getJSONObject("leads")
        val t = r.getJSONObject("tasks")
        val dir = c.getJSONObject("direction")
        return Dashboard(
            callsToday = c.getJSONObject("today").optInt("total"),
            connectedToday = c.getJSONObject("today").optInt("connected"),
            callsWeek = c.getJSONObject("week").optInt("total"),
            connectedWeek = c.getJSONObject("week").optInt("connected"),
            callsByDay = objects(c.getJSONArray("byDay")).map { DayCalls(it.optString("label"), it.optInt("total"),
                it.optInt("connected"), it.optInt("minutes")) },
            incoming = dir.optInt("incoming"), outgoing = dir.optInt("outgoing"), missed = dir.optInt("missed"),
            assigned = d.optInt("assigned"), newWeek = d.optInt("newWeek"),
            followUpsToday = d.optInt("followUpsToday"), followUpsOverdue = d.optInt("followUpsOverdue"),
            untouched = d.optInt("untouched"),
            byStage = objects(d.getJSONArray("byStage")).map { StageCount(it.getString("id"), it.optString("name"),
                it.optString("color"), it.optInt("count")) },
            activities = objects(r.getJSONArray("activities")).map { TypeCount(it.optString("name"),
                it.optString("color"), it.optInt("count")) },
            tasksOpen = t.optInt("open"), tasksOverdue = t.optInt("overdue"),
            recent = objects(r.getJSONArray("recent")).map { RecentLead(it.getString("id"), it.optString("name"),
                it.getJSONObject("stage").optString("name"), it.getJSONObject("stage").optString("color"),
                parseIso(it.str("lastActivityAt")), parseIso(it.str("nextFollowUpAt"))) },
        )
    }

    /** fix may be null; location is only sent when it is given. */
    suspend fun attendance(action: String, fix: GeoFix?) {
        val body = JSONObject().put("action", action)
        // Latitude, longitude and accuracy are sent together or not at all.
        if (fix != null) body.put("lat", fix.lat).put("lng", fix.lng).put("accuracy", fix.accuracy)
        request("POST", "/api/mobile/attendance", body)
    }

    // ── Leads / pipeline ──────────────────────────────────────────────────

    suspend fun leads(query: String, filter: String, stageId: String?, page: Int,
                      ownerId: String? = null, sourceId: String? = null,
                      fields: Map<String, List<String>> = emptyMap()): LeadPage {
        // page always comes first and filter is always appended, so an empty filter still sends
        // "&filter=". The other parameters are skipped when blank.
        val q = StringBuilder("/api/mobile/leads?page=$page")
        q.append("&filter=").append(enc(filter))
        if (query.isNotBlank()) q.append("&q=").append(enc(query))
        if (!stageId.isNullOrBlank()) q.append("&stage=").append(enc(stageId))
        if (!ownerId.isNullOrBlank()) q.append("&owner=").append(enc(ownerId))
        if (!sourceId.isNullOrBlank()) q.append("&source=").append(enc(sourceId))
        for ((key, values) in fields) {
            // Each value becomes its own f parameter, encoded together with its key. For
            // {"city":["A","B"]} this appends &f=city%3AA&f=city%3AB.
            for (v in values) q.append("&f=").append(enc("$key:$v"))
        }
        val r = request("GET", q.toString())
        // Each lead row needs an id and a stage object. The per-row "fields" array is optional and
        // becomes an empty list when absent.
        return LeadPage(
            total = r.optInt("total"), hasMore = r.optBoolean("hasMore"),
            leads = objects(r.getJSONArray("leads")).map { l ->
                LeadRow(l.getString("id"), l.optString("code"), l.optString("name"),
                    l.str("phone"), l.optBoolean("hasPhone"),
                    l.getJSONObject("stage").optString("name"), l.getJSONObject("stage").optString("color"),
                    l.str("subStage"), l.str("owner"),
                    parseIso(l.str("nextFollowUpAt")),
                    objects(l.optJSONArray("fields")).map { f -> LeadFieldValue(f.optString("label"), f.optString("value")) })
            },
        )
    }

    /**
     * The lead, its stage, tasks and history are required. fields and subStage are optional, and a
     * missing subStage gives null for both its id and name.
     */
    suspend fun lead(id: String): LeadDetail {
        val r = request("GET", "/api/mobile/leads/${enc(id)}")
        val l = r.getJSONObject("lead")
        val st = l.getJSONObject("stage")
        val ss = l.optJSONObject("subStage")
        return LeadDetail(
            id = l.getString("id"), code = l.optString("code"), name = l.optString("name"),
            phone = l.str("phone"), altPhone = l.str("altPhone"),
            email = l.str("email"), city = l.str("city"),
            stageId = st.getString("id"), stageName = st.optString("name"), stageColor = st.optString("color"),
            subStageId = ss?.optString("id"), subStageName = ss?.optString("name"),
            owner = l.str("owner"), source = l.str("source"),
            nextFollowUpAt = parseIso(l.str("nextFollowUpAt")),
            fields = objects(r.optJSONArray("fields")).map { f -> LeadFieldValue(f.optString("label"), f.optString("value")) },
            tasks = objects(r.getJSONArray("tasks")).map { it.toTask(null) },
            history = objects(r.getJSONArray("history")).map { h ->
                HistoryRow(h.getString("id"), parseIso(h.str("at")) ?: 0L, h.optString("title"),
                    h.str("detail"), h.str("by"))
            },
        )
    }

    /**
     * subStageId and note are only sent when non-blank.
     */
    suspend fun changeStage(leadId: String, stageId: String, subStageId: String?, note: String?) {
        val body = JSONObject().put("stageId", stageId)
        if (!subStageId.isNullOrBlank()) body.put("subStageId", subStageId)
        if (!note.isNullOrBlank()) body.put("note", note)
        request("POST", "/api/mobile/leads/${enc(leadId)}/stage", body)
    }

    /** Asks the server for the number in a lead field. Returns the number. */
    suspend fun dialNumber(leadId: String, field: String = "phone", purpose: String = "call"): String {
        // The server reply must contain "phone", or getString throws JSONException.
        val res = request("POST", "/api/mobile/leads/${enc(leadId)}/dial",
            JSONObject().put("field", field).put("purpose", purpose))
        return res.getString("phone")
    }

    // ── Tasks ─────────────────────────────────────────────────────────────

    suspend fun tasks(status: String): List<TaskRow> {
        val r = request("GET", "/api/mobile/tasks?status=${enc(status)}")
        // A task gets a TaskLead only when its item carries a "lead" object, which must have an
        // id.
        return objects(r.getJSONArray("tasks")).map { it.toTask(it.optJSONObject("lead")?.let { l ->
            TaskLead(l.getString("id"), l.optString("name"), l.optString("code")) }) }
    }

    suspend fun completeTask(taskId: String) {
        // The empty JSON body makes request set doOutput and send "{}" as the POST body.
        request("POST", "/api/mobile/tasks/${enc(taskId)}/complete", JSONObject())
    }

    // ── Call requests ─────────────────────────────────────────────────────

    suspend fun pollCallRequest(): CallRequest? {
        val r = request("GET", "/api/mobile/call-requests")
        // A missing "call" object means nothing is pending. When the object is present, id and
        // phone are required.
        val c = r.optJSONObject("call") ?: return null
        return CallRequest(c.getString("id"), c.getString("phone"),
            c.optString("leadId"), c.optString("leadName"))
    }

    suspend fun finishCallRequest(id: String, ok: Boolean, error: String?) {
        val body = JSONObject().put("ok", ok)
        // Only a null error is omitted; an empty or blank string is still sent.
        if (error != null) body.put("error", error)
        request("POST", "/api/mobile/call-requests/${enc(id)}", body)
    }

    // ── Notifications ─────────────────────────────────────────────────────

    suspend fun notifications(): List<Notice> {
        val r = request("GET", "/api/mobile/notifications")
        // A missing array gives an empty list. A notice with no parseable time is stamped with the
        // current time on the device.
        return objects(r.optJSONArray("notifications")).map {
            Notice(it.getString("id"), it.optString("kind"), it.optString("title"),
                it.str("body"), it.str("leadId"),
                parseIso(it.str("at")) ?: System.currentTimeMillis())
        }
    }

    suspend fun markNotificationsDelivered(ids: List<String>) {
        // Returns early without a network call when there is nothing to acknowledge.
        if (ids.isEmpty()) return
        request("POST", "/api/mobile/notifications", JSONObject().put("ids", JSONArray(ids)))
    }

    // ── Quick add ─────────────────────────────────────────────────────────

    suspend fun quickAddForm(): QuickAddForm {
        val r = request("GET", "/api/mobile/quick-add")
        // Field, option and source arrays are all optional and become empty lists when absent.
        return QuickAddForm(
            fields = objects(r.optJSONArray("fields")).map { f ->
                QuickAddField(f.getString("key"), f.optString("label"), f.optString("type"),
                    f.optBoolean("required"),
                    objects(f.optJSONArray("options")).map { o -> Choice(o.optString("value"), o.optString("label")) })
            },
            sources = objects(r.optJSONArray("sources")).map { s -> Choice(s.getString("id"), s.optString("name")) },
            sourceRequired = r.optBoolean("sourceRequired"),
        )
    }

    /** Returns the new lead's code. */
    suspend fun createQuickLead(values: Map<String, String>, sourceId: String?): String {
        val fields = JSONObject()
        // Blank values are not sent at all, so the server sees those fields as missing, not empty.
        for ((k, v) in values) if (v.isNotBlank()) fields.put(k, v)
        val body = JSONObject().put("fields", fields)
        if (!sourceId.isNullOrBlank()) body.put("sourceId", sourceId)
        val r = request("POST", "/api/mobile/quick-add", body)
        // Returns an empty string when the reply has no "code".
        return r.optString("code")
    }

    /**
     * This is the single network path for all the public methods. It runs on Dispatchers.IO and
     * returns the parsed reply, or an empty object for an empty body.
     */
    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Checked before the URL is built, so the thrown ApiException has status 0.
            if (baseUrl.isBlank()) throw ApiException("No CRM address is set.")
            // Plain concatenation needs baseUrl without a trailing slash and path starting with
            // "/"; normalizeBaseUrl trims the slash.
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            // doOutput and Content-Type must be set before the first stream or responseCode
            // access, which is what opens the connection.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
            }
            try {
                if (body != null) {
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // HttpURLConnection throws from inputStream on error codes, so errorStream is read
                // instead. It may be null, and the body then counts as empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                val json = try {
                    // An empty 2xx body becomes {}, so mappers that use getJSONObject will throw
                    // JSONException rather than ApiException.
                    if (text.isBlank()) JSONObject() else JSONObject(text)
                } catch (e: Exception) {
                    // A non-JSON body fails here even for error codes, before the status check,
                    // keeping the HTTP code.
                    throw ApiException("The server did not return JSON (HTTP $code).", code)
                }
                if (code !in 200..299) {
                    // The server's "error" text is used as the message when it is present and
                    // non-blank.
                    throw ApiException(json.optString("error").ifBlank { "Request failed (HTTP $code)." }, code)
                }
                json
            } finally {
                // Runs on success, on ApiException and on IO failure alike, so the connection is
                // always released.
                conn.disconnect()
            }
        }

    /**
     * status keeps the HTTP code, or 0 when the failure did not come from a response.
     */
    class ApiException(message: String, val status: Int = 0) : Exception(message)

    companion object {
        /**
         * Applied to connecting and to reading separately, so one call can wait longer than 30 s
         * in total.
         */
        private const val TIMEOUT_MS = 30_000

        /** Millis -> "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC). */
        fun iso(millis: Long): String {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. iso(0)
            // gives "1970-01-01T00:00:00Z".
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date(millis))
        }

        /** Parse an ISO-8601 instant to millis, or null. */
        fun parseIso(value: String?): Long? {
            // Null, blank and unparseable strings all give null instead of throwing.
            // "1970-01-01T00:00:01Z" gives 1000.
            if (value.isNullOrBlank()) return null
            return try {
                Instant.parse(value).toEpochMilli()
            } catch (e: Exception) {
                null
            }
        }

        /** Normalize a user-entered base URL (adds https:// if missing, strips trailing /). */
        fun normalizeBaseUrl(raw: String): String {
            var s = raw.trim().trimEnd('/')
            if (s.isEmpty()) return ""
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
            return s
        }

        /**
         * Uses form encoding, so spaces become "+" and ":" becomes "%3A".
         */
        private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}

/** Safe string read — null unless the key is present, non-null and not blank. */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

// JSONArray isn't Iterable, so array loops go through this one spot instead of repeating the index loop.
fun objects(arr: JSONArray?): List<JSONObject> {
    // A null array, as from optJSONArray on a missing key, gives an empty list.
    if (arr == null) return emptyList()
    // Entries that are not objects are skipped, so [{"a":1}, 5, null] yields one element.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/** Pulls a [TaskRow] out of a JSON object, tagging it with the lead it belongs to. */
private fun JSONObject.toTask(lead: TaskLead?): TaskRow = TaskRow(
    id = getString("id"),
    title = optString("title"),
    dueAt = Api.parseIso(str("dueAt")),
    priority = optString("priority"),
    typeName = str("typeName"),
    needsForm = optBoolean("needsForm"),
    lead = lead,
)
