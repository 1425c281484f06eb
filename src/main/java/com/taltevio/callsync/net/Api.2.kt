package com.taltevio.callsync.net

import org.json.JSONArray
import org.json.JSONObject

/** Safe string read — null unless the key is present, non-null and not blank. */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

// JSONArray isn't Iterable, so array loops go through this one spot instead of repeating the index loop.
fun JSONArray?.objects(): List<JSONObject> {
    // A missing array gives an empty list, so optJSONArray results can be passed straight in.
    if (this == null) return emptyList()
    // Entries that are not objects, including JSON nulls, are dropped, so the list can be shorter
    // than length().
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

/** Pulls a [TaskRow] out of a JSON object, tagging it with the lead it belongs to. */
private fun JSONObject.toTask(lead: TaskLead): TaskRow = TaskRow(
    id = getString("id"),
    title = optString("title"),
    dueAt = Api.parseIso(str("dueAt")),
    priority = optString("priority"),
    typeName = str("typeName"),
    needsForm = optBoolean("needsForm"),
    lead = lead,
)
