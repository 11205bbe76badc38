// Stand-in for the admin panel (panel.example) and the brand hub's analytics (brandhub.example):
// app-code login, site-analytics events and the summary computed from them.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Analytics events as they arrived (app events from brandhub, module opens from the panel). */
val analyticsEvents = CopyOnWriteArrayList<JSONObject>()

fun installAdminHub(server: StubServer) {
    server.route("POST", "panel.example", "/api/v1/workspace/app-login-code/exchange") { call, _ -> server.exchangeLoginCode(call) }
    server.route("POST", "brandhub.example", "/api/v1/site-analytics/events") { call, _ ->
        analyticsEvents += call.json()
        ok(JSONObject().put("ok", true))
    }
    server.route("POST", "panel.example", "/api/v1/site-analytics/track") { call, _ ->
        if (server.userOf(call) == null) return@route unauthorized
        analyticsEvents += call.json().put("event_type", "page_view")
        ok(JSONObject().put("ok", true))
    }
}
