// Stand-in for the admin panel (panel.example) and the brand hub's analytics (brandhub.example):
// app-code login, site-analytics events and the summary computed from them.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** Analytics events as they arrived (app events from brandhub, module opens from the panel). */
val analyticsEvents = CopyOnWriteArrayList<JSONObject>()

fun installAdminHub(server: StubServer) {
    server.route("POST", "panel.example", "/api/v1/workspace/app-login-code/exchange") { call, _ -> server.exchangeLoginCode(call) }
    server.route("POST", "brandhub.example", "/api/v1/site-analytics/events") { call, _ ->
        analyticsEvents += call.json().put("received_at", System.currentTimeMillis())
        ok(JSONObject().put("ok", true))
    }
    server.route("POST", "panel.example", "/api/v1/site-analytics/track") { call, _ ->
        if (server.userOf(call) == null) return@route unauthorized
        analyticsEvents += call.json().put("event_type", "page_view").put("received_at", System.currentTimeMillis())
        ok(JSONObject().put("ok", true))
    }
    server.route("GET", "panel.example", "/api/v1/site-analytics/summary") { call, _ ->
        if (server.userOf(call) == null) return@route unauthorized
        ok(analyticsSummary(call.query))
    }
}

/** The summary of one host's events: today, from date_from (yyyy-MM-dd) on, or all time. */
private fun analyticsSummary(query: Map<String, String>): JSONObject {
    val host = query["host"].orEmpty()
    val from = when {
        query["all_time"] == "true" -> null
        query["date_from"] != null -> LocalDate.parse(query["date_from"])
        else -> LocalDate.now()
    }
    val events = analyticsEvents.filter { event ->
        val day = Instant.ofEpochMilli(event.optLong("received_at", System.currentTimeMillis())).atZone(ZoneId.systemDefault()).toLocalDate()
        event.optString("host") == host && (from == null || !day.isBefore(from))
    }
    val pages = events.groupingBy { it.optString("path") }.eachCount().entries.sortedByDescending { it.value }
    return JSONObject().put("host", host).put("date_from", from?.toString() ?: JSONObject.NULL)
        .put("events", events.size)
        .put("visitors", events.map { it.optString("visitor_id") }.filter { it.isNotEmpty() }.toSet().size)
        .put("sessions", events.map { it.optString("session_id") }.filter { it.isNotEmpty() }.toSet().size)
        .put("top_pages", JSONArray(pages.take(10).map { JSONObject().put("path", it.key).put("views", it.value) }))
}
