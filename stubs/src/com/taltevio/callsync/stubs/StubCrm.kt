// Stand-in for the Taltevio CRM server (the /api/mobile/* calls of net/Api.kt plus two web-side
// calls of a CRM user), used by tests and the launcher; not part of the app. It keeps everything in
// memory over the seed data in stubs/resources/stub-crm-seed.json and listens on 127.0.0.1 at a port
// chosen at start.
package com.taltevio.callsync.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class StubCrm {
    /** An HTTP error reply: {"error": message} with this status. */
    class HttpError(val status: Int, message: String) : Exception(message)

    private val seed = JSONObject(StubCrm::class.java.getResourceAsStream("/stub-crm-seed.json")!!
        .bufferedReader().use { it.readText() })
    private val started = System.currentTimeMillis()
    private val user = seed.getJSONObject("user")
    private val leads = LinkedHashMap<String, JSONObject>()
    private val tasks = LinkedHashMap<String, JSONObject>()
    private val calls = ArrayList<JSONObject>()
    private val tokens = HashSet<String>()
    private val callRequests = ArrayList<JSONObject>()
    private val notices = ArrayList<JSONObject>()
    private val attendance = ArrayList<JSONObject>()
    private val log = ArrayList<String>()
    private var seq = 100
    private var fail: Pair<Int, String>? = null
    private val holds = ArrayList<Pair<String, CountDownLatch>>()
    private var server: HttpServer? = null

    /** Attendance rules served by /me; tests may change them. */
    @Volatile var attendanceRequired = seed.getJSONObject("attendance").getBoolean("required")
    @Volatile var attendanceLocationRequired = seed.getJSONObject("attendance").getBoolean("locationRequired")

    init {
        for (l in objs(seed.getJSONArray("leads"))) {
            l.put("created", at(l.getString("created")))
            l.s("followUp")?.let { l.put("followUp", at(it)) }
            for (h in objs(l.optJSONArray("history"))) h.put("id", "h-${++seq}").put("at", at(h.getString("at")))
            leads[l.getString("id")] = l
        }
        for (t in objs(seed.getJSONArray("tasks"))) tasks[t.getString("id")] = t.put("due", at(t.getString("due")))
        for (c in objs(seed.getJSONArray("calls"))) calls += c.put("at", at(c.getString("at"))).put("seed", true)
    }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): StubCrm {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                // A held request waits on a thread of its own, so the others are still served in turn.
                val line = "${ex.requestMethod} ${ex.requestURI}"
                val held = synchronized(this@StubCrm) { holds.firstOrNull { line.startsWith(it.first) }?.also { holds -= it } }
                if (held == null) handle(ex) else thread(isDaemon = true) { held.second.await(); handle(ex) }
            }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0) }

    // ── Web side (a CRM user in the browser) ──────────────────────────────

    /** Queues a call request for the lead's phone; returns its id. */
    @Synchronized fun queueCallRequest(leadId: String): String {
        val l = lead0(leadId)
        val id = "cr-${++seq}"
        callRequests += JSONObject().put("id", id).put("leadId", leadId).put("leadName", l.getString("name"))
            .put("phone", l.s("phone") ?: throw HttpError(400, "This lead has no phone number."))
            .put("state", "pending")
        return id
    }

    /** Assigns the lead to the seed user and queues a notice about it; returns the notice id. */
    @Synchronized fun assignLead(leadId: String): String {
        val l = lead0(leadId)
        l.put("owner", user.getString("id"))
        addHistory(l, "Assigned", "Lead assigned", "Assigned to ${user.getString("name")}", by = "Admin")
        val id = "n-${++seq}"
        notices += JSONObject().put("id", id).put("kind", "lead_assigned").put("title", "New lead assigned")
            .put("body", "${l.getString("name")} (${l.getString("code")})").put("leadId", leadId)
            .put("at", iso(now())).put("delivered", false)
        return id
    }

    // ── Inspection for tests ──────────────────────────────────────────────

    /** "METHOD /path?query" of every request received, oldest first. */
    val requests: List<String> get() = synchronized(this) { log.toList() }
    /** Calls received through /sync (not the seeded ones), as stored. */
    val callsReceived: List<JSONObject> get() = synchronized(this) { calls.filter { !it.optBoolean("seed") } }
    /** Finished call requests: id, leadId, ok, error. */
    val finishedCallRequests: List<JSONObject> get() = synchronized(this) { callRequests.filter { it.getString("state") == "done" } }
    val deliveredNoticeIds: List<String> get() = synchronized(this) {
        notices.filter { it.getBoolean("delivered") }.map { it.getString("id") }
    }
    /** Attendance records: action, at, and lat/lng/accuracy when given. */
    val attendanceRecords: List<JSONObject> get() = synchronized(this) { attendance.toList() }

    /** The lead as GET /api/mobile/leads/{id} serves it. */
    @Synchronized fun lead(id: String): JSONObject = leadDetail(lead0(id))
    @Synchronized fun taskDone(id: String): Boolean = tasks[id]?.optBoolean("done") == true

    /** The next request (any path) fails with this status and, when not blank, this error text. */
    @Synchronized fun failNext(status: Int, error: String = "") { fail = status to error }

    /** The next request whose "METHOD /path?query" starts with [prefix] is served only once the latch is counted down. */
    @Synchronized fun holdNext(prefix: String): CountDownLatch = CountDownLatch(1).also { holds += prefix to it }

    // ── HTTP ──────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { 200 to route(ex) }
        } catch (e: HttpError) {
            e.status to (if (e.message.isNullOrBlank()) JSONObject() else JSONObject().put("error", e.message))
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Bad request: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val method = ex.requestMethod
        log += "$method ${ex.requestURI}"
        fail?.let { fail = null; throw HttpError(it.first, it.second) }
        val text = ex.requestBody.bufferedReader().use { it.readText() }
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .map { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
            .groupBy({ it.first }, { it.second })
        val route = (listOf(method) + ex.requestURI.rawPath.trim('/').split('/').map(::dec)).joinToString(" ")
        fun match(pattern: String): List<String>? {
            val a = pattern.split(' ')
            val b = route.split(' ')
            if (a.size != b.size || a.indices.any { a[it] != "*" && a[it] != b[it] }) return null
            return a.indices.filter { a[it] == "*" }.map { b[it] }
        }
        val ok = JSONObject().put("ok", true)
        match("POST api web leads * call-request")?.let { return JSONObject().put("id", queueCallRequest(it[0])) }
        match("POST api web leads * assign")?.let { return JSONObject().put("noticeId", assignLead(it[0])) }
        if (route == "POST api mobile register") return register(body)
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (auth == null || auth !in tokens) throw HttpError(401, "Your session has expired. Sign in again.")
        match("GET api mobile leads *")?.let { return leadDetail(lead0(it[0])) }
        match("POST api mobile leads * stage")?.let { changeStage(lead0(it[0]), body); return ok }
        match("POST api mobile leads * dial")?.let { return dial(lead0(it[0]), body) }
        match("POST api mobile tasks * complete")?.let { complete(it[0]); return ok }
        match("POST api mobile call-requests *")?.let { finishCall(it[0], body); return ok }
        return when (route) {
            "POST api mobile sync" -> sync(body)
            "GET api mobile lookup" -> lookup(query["phone"]?.firstOrNull().orEmpty())
            "POST api mobile note" -> { note(body); ok }
            "GET api mobile me" -> me()
            "GET api mobile dashboard" -> dashboard()
            "GET api mobile stats" -> stats()
            "POST api mobile attendance" -> { checkInOut(body); ok }
            "GET api mobile leads" -> leadsPage(query)
            "GET api mobile tasks" -> JSONObject().put("tasks", JSONArray(tasksBy(query["status"]?.firstOrNull() ?: "OPEN")
                .map { taskJson(it, true) }))
            "GET api mobile call-requests" -> pollCall()
            "GET api mobile notifications" -> JSONObject().put("notifications", JSONArray(notices.filter { !it.getBoolean("delivered") }))
            "POST api mobile notifications" -> {
                val ids = body.getJSONArray("ids").let { a -> (0 until a.length()).map { a.getString(it) } }
                notices.filter { it.getString("id") in ids }.forEach { it.put("delivered", true) }
                ok
            }
            "GET api mobile quick-add" -> JSONObject().put("fields", seed.getJSONObject("quickAdd").getJSONArray("fields"))
                .put("sources", seed.getJSONArray("sources"))
                .put("sourceRequired", seed.getJSONObject("quickAdd").getBoolean("sourceRequired"))
            "POST api mobile quick-add" -> createLead(body)
            else -> throw HttpError(404, "No such endpoint: $method ${ex.requestURI.rawPath}")
        }
    }

    // ── Endpoints ─────────────────────────────────────────────────────────

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").trim()
        val password = body.optString("password")
        if (email.isBlank() || password.isBlank()) throw HttpError(400, "Email and password are required.")
        if (!email.equals(user.getString("email"), true) || password != user.getString("password")) {
            throw HttpError(401, "Wrong email or password.")
        }
        val token = "tok-${UUID.randomUUID()}"
        tokens += token
        return JSONObject().put("token", token).put("deviceId", "dev-${++seq}").put("userName", user.getString("name"))
            .put("organizationName", seed.getJSONObject("organization").getString("name"))
    }

    private fun sync(body: JSONObject): JSONObject {
        val list = objs(body.getJSONArray("calls"))
        var created = 0; var duplicates = 0; var rejected = 0; var matched = 0
        for (c in list) {
            val ext = c.s("externalId")
            val phone = c.s("phone")
            val startedAt = c.s("startedAt")?.let(::parse)
            if (ext == null || phone == null || startedAt == null) { rejected++; continue }
            if (calls.any { it.getString("externalId") == ext }) { duplicates++; continue }
            val lead = byPhone(phone)
            calls += JSONObject().put("externalId", ext).put("phone", phone).put("direction", c.optString("direction"))
                .put("status", c.optString("status")).put("duration", c.optInt("duration")).put("at", startedAt)
                .put("leadId", lead?.getString("id"))
            created++
            if (lead != null) {
                matched++
                addHistory(lead, "Call", "Call logged", "${c.optString("direction").lowercase()} · " +
                    "${c.optString("status").lowercase()} · ${c.optInt("duration")}s", at = startedAt)
            }
        }
        return JSONObject().put("received", list.size).put("created", created).put("duplicates", duplicates)
            .put("rejected", rejected).put("matched", matched).put("unmatched", created - matched)
    }

    private fun lookup(phone: String): JSONObject {
        val l = byPhone(phone) ?: return JSONObject().put("found", false)
        return JSONObject().put("found", true).put("lead", JSONObject().put("id", l.getString("id"))
            .put("code", l.getString("code")).put("name", l.getString("name"))
            .put("stage", stage(l.getString("stage")).getString("name")).put("owner", ownerName(l)))
    }

    private fun note(body: JSONObject) {
        val l = lead0(body.getString("leadId"))
        val note = body.s("note")
        val followUp = body.s("followUpAt")?.let { parse(it) ?: throw HttpError(400, "Follow-up time is not valid.") }
        if (note == null && followUp == null) throw HttpError(400, "Write a note or set a follow-up.")
        if (note != null) addHistory(l, "Note", "Note added", note)
        if (followUp != null) {
            val title = body.s("followUpTitle") ?: "Follow up"
            val id = "task-${++seq}"
            tasks[id] = JSONObject().put("id", id).put("title", title).put("leadId", l.getString("id")).put("due", followUp)
                .put("priority", "MEDIUM").put("typeName", "Follow-up")
            l.put("followUp", followUp)
            addHistory(l, "Follow-up", "Follow-up set", "$title · ${iso(followUp)}")
        }
    }

    private fun changeStage(l: JSONObject, body: JSONObject) {
        val st = objs(seed.getJSONArray("stages")).firstOrNull { it.getString("id") == body.getString("stageId") }
            ?: throw HttpError(400, "Unknown stage.")
        val sub = body.s("subStageId")?.let { id ->
            objs(st.getJSONArray("subStages")).firstOrNull { it.getString("id") == id }
                ?: throw HttpError(400, "That sub-stage is not part of ${st.getString("name")}.")
        }
        val from = stage(l.getString("stage")).getString("name")
        l.put("stage", st.getString("id")).put("subStage", sub?.getString("id"))
        val change = "$from → ${st.getString("name")}" + (sub?.let { " (${it.getString("name")})" } ?: "")
        addHistory(l, "Stage", "Stage changed", listOfNotNull(change, body.s("note")).joinToString("\n"))
    }

    private fun dial(l: JSONObject, body: JSONObject): JSONObject {
        val phone = when (val field = body.optString("field", "phone")) {
            "phone" -> l.s("phone") ?: throw HttpError(400, "This lead has no phone number.")
            "alt_phone" -> l.s("altPhone") ?: throw HttpError(400, "This lead has no alternate number.")
            else -> throw HttpError(400, "Unknown phone field: $field")
        }
        return JSONObject().put("phone", phone)
    }

    private fun complete(id: String) {
        val t = tasks[id] ?: throw HttpError(404, "Task not found.")
        if (t.optBoolean("needsForm")) throw HttpError(400, "This task needs a form. Complete it on the website.")
        t.put("done", true)
        t.s("leadId")?.let { addHistory(leads.getValue(it), "Task", "Task completed", t.getString("title")) }
    }

    private fun checkInOut(body: JSONObject) {
        val action = body.optString("action")
        if (action != "in" && action != "out") throw HttpError(400, "Unknown attendance action.")
        if (action == "in" && !body.has("lat") && attendanceLocationRequired) {
            throw HttpError(400, "Your location is required to check in.")
        }
        val rec = JSONObject().put("action", action).put("at", now())
        if (body.has("lat")) rec.put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"))
            .put("accuracy", body.optDouble("accuracy"))
        attendance += rec
    }

    private fun me(): JSONObject {
        val lastIn = attendance.lastOrNull()?.takeIf { it.getString("action") == "in" }
        val lastOut = attendance.lastOrNull { it.getString("action") == "out" }
        val open = tasks.values.filter { !it.optBoolean("done") }
        val todayCalls = calls.filter { isToday(it.getLong("at")) }
        return JSONObject()
            .put("user", JSONObject().put("name", user.getString("name")).put("role", user.getString("role")))
            .put("organization", seed.getJSONObject("organization"))
            .put("attendance", JSONObject().put("required", attendanceRequired).put("locationRequired", attendanceLocationRequired)
                .put("checkedInAt", lastIn?.let { iso(it.getLong("at")) })
                .put("lastCheckOutAt", lastOut?.let { iso(it.getLong("at")) }))
            .put("permissions", seed.getJSONObject("permissions"))
            .put("tasks", JSONObject().put("overdue", open.count { it.due() < now() })
                .put("today", open.count { isToday(it.due()) }))
            .put("stages", seed.getJSONArray("stages"))
            .put("quickFilters", seed.getJSONArray("quickFilters"))
            .put("today", followUps(JSONObject())
                .put("newToday", leads.values.count { isToday(it.getLong("created")) })
                .put("callsToday", todayCalls.size)
                .put("connectedToday", todayCalls.count { it.getInt("duration") > 0 })
                .put("admissionsThisMonth", leads.values.count { it.getString("stage") == "admitted" }))
            .put("app", seed.getJSONObject("app"))
            .put("filters", JSONObject().put("fields", seed.getJSONArray("fields"))
                .put("owners", seed.getJSONArray("owners")).put("sources", seed.getJSONArray("sources")))
            .put("pbx", seed.getJSONObject("pbx"))
    }

    private fun stats(): JSONObject {
        val todayCalls = calls.filter { isToday(it.getLong("at")) }
        return JSONObject().put("queueDepth", seed.getInt("queueDepth"))
            .put("callbacksPending", callRequests.count { it.getString("state") != "done" })
            .put("todayTotal", todayCalls.size)
            .put("todayBusy", todayCalls.count { it.getString("status") in setOf("BUSY", "REJECTED") })
    }

    private fun dashboard(): JSONObject {
        val today = LocalDate.now()
        val weekStart = today.minusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val week = calls.filter { it.getLong("at") >= weekStart }
        fun sums(cs: List<JSONObject>) = JSONObject().put("total", cs.size).put("connected", cs.count { it.getInt("duration") > 0 })
        val byDay = (6 downTo 0).map { d ->
            val day = today.minusDays(d.toLong())
            val cs = calls.filter { date(it.getLong("at")) == day }
            sums(cs).put("label", day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US))
                .put("minutes", (cs.sumOf { it.getInt("duration") } + 59) / 60)
        }
        val missed = week.count { it.getString("status") == "MISSED" }
        val activity = leads.values.flatMap { objs(it.getJSONArray("history")) }.filter { it.getLong("at") >= weekStart }
            .groupBy { it.getString("type") }
        val open = tasks.values.filter { !it.optBoolean("done") }
        return JSONObject()
            .put("calls", JSONObject().put("today", sums(calls.filter { date(it.getLong("at")) == today }))
                .put("week", sums(week)).put("byDay", JSONArray(byDay))
                .put("direction", JSONObject().put("missed", missed)
                    .put("incoming", week.count { it.getString("direction") == "INCOMING" && it.getString("status") != "MISSED" })
                    .put("outgoing", week.count { it.getString("direction") == "OUTGOING" })))
            .put("leads", followUps(JSONObject())
                .put("assigned", leads.values.count { it.getString("owner") == user.getString("id") })
                .put("newWeek", leads.values.count { it.getLong("created") >= weekStart })
                .put("untouched", leads.values.count { it.getJSONArray("history").length() == 0 })
                .put("byStage", JSONArray(objs(seed.getJSONArray("stages")).map { s ->
                    stageRef(s).put("count", leads.values.count { it.getString("stage") == s.getString("id") })
                })))
            .put("activities", JSONArray(activity.map { (type, hs) ->
                JSONObject().put("name", type).put("color", seed.getJSONObject("activityColors").optString(type, "#64748B"))
                    .put("count", hs.size)
            }))
            .put("tasks", JSONObject().put("open", open.size).put("overdue", open.count { it.due() < now() }))
            .put("recent", JSONArray(leads.values.sortedByDescending { lastActivity(it) ?: it.getLong("created") }.take(5).map { l ->
                JSONObject().put("id", l.getString("id")).put("name", l.getString("name"))
                    .put("stage", stageRef(stage(l.getString("stage"))))
                    .put("lastActivityAt", lastActivity(l)?.let(::iso)).put("nextFollowUpAt", l.time("followUp")?.let(::iso))
            }))
    }

    private fun leadsPage(query: Map<String, List<String>>): JSONObject {
        fun one(k: String) = query[k]?.firstOrNull()?.takeIf { it.isNotBlank() }
        val q = one("q")?.trim()?.lowercase()
        val qDigits = q?.filter(Char::isDigit).orEmpty()
        val page = (one("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val fields = query["f"].orEmpty().groupBy({ it.substringBefore(':') }, { it.substringAfter(':') })
        val me = user.getString("id")
        val list = leads.values.filter { l ->
            (q == null || l.getString("name").lowercase().contains(q) || l.getString("code").lowercase().contains(q) ||
                (qDigits.length >= 3 && listOf("phone", "altPhone").any { l.optString(it).filter(Char::isDigit).contains(qDigits) })) &&
                when (val f = one("filter") ?: "all") {
                    "all" -> true
                    "mine" -> l.getString("owner") == me
                    "followup_today" -> l.time("followUp")?.let(::isToday) == true
                    "untouched" -> l.getJSONArray("history").length() == 0
                    else -> throw HttpError(400, "Unknown filter: $f")
                } &&
                one("stage").let { it == null || it == l.getString("stage") } &&
                one("owner").let { it == null || it == l.getString("owner") } &&
                one("source").let { it == null || it == l.optString("source") } &&
                fields.all { (k, vs) -> l.getJSONObject("fields").optString(k).split(',').any { it in vs } }
        }.sortedByDescending { it.getLong("created") }
        val from = (page - 1) * PAGE_SIZE
        return JSONObject().put("total", list.size).put("hasMore", from + PAGE_SIZE < list.size)
            .put("leads", JSONArray(list.drop(from).take(PAGE_SIZE).map { l ->
                val st = stage(l.getString("stage"))
                JSONObject().put("id", l.getString("id")).put("code", l.getString("code")).put("name", l.getString("name"))
                    .put("phone", l.s("phone")).put("hasPhone", l.s("phone") != null).put("stage", stageRef(st))
                    .put("subStage", subStage(st, l)?.getString("name")).put("owner", ownerName(l))
                    .put("nextFollowUpAt", l.time("followUp")?.let(::iso)).put("fields", fieldValues(l))
            }))
    }

    private fun leadDetail(l: JSONObject): JSONObject {
        val st = stage(l.getString("stage"))
        val lead = JSONObject().put("id", l.getString("id")).put("code", l.getString("code")).put("name", l.getString("name"))
            .put("phone", l.s("phone")).put("altPhone", l.s("altPhone")).put("email", l.s("email")).put("city", l.s("city"))
            .put("stage", stageRef(st)).put("subStage", subStage(st, l))
            .put("owner", ownerName(l)).put("source", sourceName(l)).put("nextFollowUpAt", l.time("followUp")?.let(::iso))
        val history = objs(l.getJSONArray("history")).sortedByDescending { it.getLong("at") }.map { h ->
            JSONObject(h.toString()).put("at", iso(h.getLong("at")))
        }
        return JSONObject().put("lead", lead).put("fields", fieldValues(l))
            .put("tasks", JSONArray(tasks.values.filter { !it.optBoolean("done") && it.optString("leadId") == l.getString("id") }
                .sortedBy { it.due() }.map { taskJson(it, false) }))
            .put("history", JSONArray(history))
    }

    private fun tasksBy(status: String): List<JSONObject> {
        val open = tasks.values.filter { !it.optBoolean("done") }
        val endOfToday = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return when (status) {
            "TODAY" -> open.filter { isToday(it.due()) }
            "OVERDUE" -> open.filter { it.due() < now() }
            "UPCOMING" -> open.filter { it.due() in endOfToday until Long.MAX_VALUE }
            "OPEN" -> open
            else -> throw HttpError(400, "Unknown task status: $status")
        }.sortedBy { it.due() }
    }

    private fun taskJson(t: JSONObject, withLead: Boolean): JSONObject {
        val j = JSONObject().put("id", t.getString("id")).put("title", t.getString("title"))
            .put("dueAt", t.time("due")?.let(::iso)).put("priority", t.optString("priority"))
            .put("typeName", t.s("typeName")).put("needsForm", t.optBoolean("needsForm"))
        val l = t.s("leadId")?.let { leads[it] }
        if (withLead && l != null) j.put("lead", JSONObject().put("id", l.getString("id"))
            .put("name", l.getString("name")).put("code", l.getString("code")))
        return j
    }

    private fun pollCall(): JSONObject {
        val c = callRequests.firstOrNull { it.getString("state") == "pending" } ?: return JSONObject()
        c.put("state", "sent")
        return JSONObject().put("call", JSONObject().put("id", c.getString("id")).put("phone", c.getString("phone"))
            .put("leadId", c.getString("leadId")).put("leadName", c.getString("leadName")))
    }

    private fun finishCall(id: String, body: JSONObject) {
        val c = callRequests.firstOrNull { it.getString("id") == id } ?: throw HttpError(404, "Call request not found.")
        c.put("state", "done").put("ok", body.optBoolean("ok")).put("error", body.s("error"))
    }

    private fun createLead(body: JSONObject): JSONObject {
        val values = body.optJSONObject("fields") ?: JSONObject()
        val form = seed.getJSONObject("quickAdd")
        val missing = objs(form.getJSONArray("fields"))
            .filter { it.optBoolean("required") && values.s(it.getString("key")) == null }.map { it.getString("label") }
        if (missing.isNotEmpty()) throw HttpError(400, "Required: ${missing.joinToString(", ")}.")
        val source = body.s("sourceId")
        if (source == null && form.getBoolean("sourceRequired")) throw HttpError(400, "Choose a source for this lead.")
        if (source != null && objs(seed.getJSONArray("sources")).none { it.getString("id") == source }) {
            throw HttpError(400, "Unknown source.")
        }
        val n = leads.size + 1
        val l = JSONObject().put("id", "lead-$n").put("code", "LD-${1000 + n}").put("stage", "new")
            .put("owner", user.getString("id")).put("source", source).put("created", now()).put("history", JSONArray())
        val custom = JSONObject()
        for (k in values.keys()) {
            if (k in setOf("name", "phone", "email", "city")) l.put(k, values.getString(k)) else custom.put(k, values.getString(k))
        }
        leads[l.getString("id")] = l.put("fields", custom)
        addHistory(l, "Created", "Lead created", "Added from the app")
        return JSONObject().put("id", l.getString("id")).put("code", l.getString("code"))
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun lead0(id: String) = leads[id] ?: throw HttpError(404, "Lead not found.")
    private fun stage(id: String) = objs(seed.getJSONArray("stages")).first { it.getString("id") == id }
    private fun stageRef(s: JSONObject) = JSONObject().put("id", s.getString("id")).put("name", s.getString("name"))
        .put("color", s.getString("color"))
    private fun subStage(st: JSONObject, l: JSONObject) = l.s("subStage")?.let { id ->
        objs(st.getJSONArray("subStages")).firstOrNull { it.getString("id") == id }
    }
    private fun ownerName(l: JSONObject) = objs(seed.getJSONArray("owners"))
        .firstOrNull { it.getString("id") == l.optString("owner") }?.getString("name")
    private fun sourceName(l: JSONObject) = objs(seed.getJSONArray("sources"))
        .firstOrNull { it.getString("id") == l.optString("source") }?.getString("name")
    private fun followUps(o: JSONObject) = o
        .put("followUpsToday", leads.values.count { l -> l.time("followUp")?.let(::isToday) == true })
        .put("followUpsOverdue", leads.values.count { l -> (l.time("followUp") ?: Long.MAX_VALUE) < now() })
    private fun lastActivity(l: JSONObject) = objs(l.getJSONArray("history")).maxOfOrNull { it.getLong("at") }

    /** Custom fields as label/value pairs, option values shown by their labels. */
    private fun fieldValues(l: JSONObject): JSONArray {
        val defs = objs(seed.getJSONArray("fields")) + objs(seed.getJSONObject("quickAdd").getJSONArray("fields"))
        val f = l.getJSONObject("fields")
        return JSONArray(f.keys().asSequence().toList().mapNotNull { k ->
            val def = defs.firstOrNull { it.getString("key") == k } ?: return@mapNotNull null
            val options = objs(def.optJSONArray("options"))
            val value = f.getString(k).split(',').filter { it.isNotBlank() }.joinToString(", ") { v ->
                options.firstOrNull { it.getString("value") == v }?.getString("label") ?: if (v == "true") "Yes" else v
            }
            JSONObject().put("label", def.getString("label")).put("value", value)
        })
    }

    private fun byPhone(phone: String): JSONObject? {
        val d = last10(phone)
        if (d.length < 7) return null
        return leads.values.firstOrNull { l -> listOf("phone", "altPhone").any { l.s(it)?.let(::last10) == d } }
    }

    private fun addHistory(l: JSONObject, type: String, title: String, detail: String?, at: Long = now(),
                           by: String = user.getString("name")) {
        l.getJSONArray("history").put(JSONObject().put("id", "h-${++seq}").put("at", at).put("type", type)
            .put("title", title).put("detail", detail).put("by", by))
    }

    /** "-2d", "+3h", "-90m" from the start, or "today": an hour from the start but still today. */
    private fun at(spec: String): Long {
        if (spec == "today") {
            val end = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            return minOf(started + 3_600_000, end - 60_000).coerceAtLeast(started)
        }
        val unit = when (spec.last()) { 'd' -> 86_400_000L; 'h' -> 3_600_000L; else -> 60_000L }
        return started + spec.dropLast(1).toLong() * unit
    }

    private fun JSONObject.s(k: String): String? = if (has(k) && !isNull(k)) optString(k).ifBlank { null } else null
    private fun JSONObject.time(k: String): Long? = if (has(k)) getLong(k) else null
    private fun JSONObject.due(): Long = time("due") ?: Long.MAX_VALUE
    private fun objs(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }
    private fun now() = System.currentTimeMillis()
    private fun date(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
    private fun isToday(ms: Long) = ms != Long.MAX_VALUE && date(ms) == LocalDate.now()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun parse(s: String) = runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
    private fun last10(p: String) = p.filter(Char::isDigit).takeLast(10)
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    companion object {
        const val SEED_EMAIL = "demo@taltevio.test"
        const val SEED_PASSWORD = "demo1234"
        /** Leads per page of GET /api/mobile/leads. */
        const val PAGE_SIZE = 5
    }
}
