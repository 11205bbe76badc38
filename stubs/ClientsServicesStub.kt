// Stand-in for the service-request server (forms-host.example) that CsApi and the new-form
// notifier call: app-code login, service requests (list/filter, edit, replies, delete), clients
// with their login attempts, and each client's services. State lives in memory.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** The forms host's records; tests add to them and read them back. */
object FormsHost {
    val requests = mutableListOf<JSONObject>()
    val clients = mutableListOf<JSONObject>()
    val services = mutableListOf<JSONObject>()
    private val nextId = AtomicInteger(1)

    fun newId(): Int = nextId.getAndIncrement()

    /** A request as a form sent from a client's cabinet arrives: status "new". */
    fun addRequest(fields: JSONObject): JSONObject = synchronized(this) {
        JSONObject(fields.toString()).put("id", newId()).put("status", fields.optString("status").ifBlank { "new" }).also { requests += it }
    }

    fun addClient(fields: JSONObject): JSONObject = synchronized(this) {
        JSONObject(fields.toString()).put("id", newId()).also { clients += it }
    }

    fun clear() = synchronized(this) {
        requests.clear(); clients.clear(); services.clear()
    }
}

fun installClientsServices(server: StubServer) {
    val host = "forms-host.example"
    fun authed(handle: (StubServer.Call, MatchResult) -> StubServer.Reply): (StubServer.Call, MatchResult) -> StubServer.Reply = { call, match ->
        if (server.userOf(call) == null) unauthorized else synchronized(FormsHost) { handle(call, match) }
    }
    fun servicesOf(clientId: Int) = JSONArray(FormsHost.services.filter { it.optInt("client_id") == clientId })
    fun request(match: MatchResult) = FormsHost.requests.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() }

    server.route("POST", host, "/api/v1/workspace/app-login-code/exchange") { call, _ -> server.exchangeLoginCode(call) }
    server.route("GET", host, "/api/v1/auth/me", authed { call, _ -> ok(server.userOf(call)!!) })

    server.route("GET", host, "/api/v1/service-requests", authed { call, _ ->
        val q = call.query["q"].orEmpty().trim().lowercase()
        val rows = FormsHost.requests
            .filter { call.query["status"].isNullOrBlank() || it.optString("status") == call.query["status"] }
            .filter { call.query["service_type"].isNullOrBlank() || it.optString("service_type") == call.query["service_type"] }
            .filter { q.isBlank() || it.toString().lowercase().contains(q) }
            .sortedByDescending { it.optInt("id") }
        val limit = call.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: rows.size
        ok(JSONArray(rows.take(limit)))
    })
    server.route("PATCH", host, "/api/v1/service-requests/(\\d+)", authed { call, match ->
        val row = request(match) ?: return@authed error(404, "Заявка не найдена")
        val body = call.json()
        listOf("status", "operator_note", "reminder_date", "reminder_weekly").filter { body.has(it) }.forEach { row.put(it, body.get(it)) }
        ok(JSONObject().put("request", row))
    })
    server.route("POST", host, "/api/v1/service-requests/(\\d+)/messages", authed { call, match ->
        val row = request(match) ?: return@authed error(404, "Заявка не найдена")
        val body = call.json()
        val text = body.optString("message").trim()
        if (text.isBlank()) return@authed error(400, "Введите текст ответа")
        val messages = row.optJSONArray("messages") ?: JSONArray().also { row.put("messages", it) }
        messages.put(JSONObject().put("message", text).put("author", server.userOf(call)!!.optString("username")))
        body.optString("status").takeIf { it.isNotBlank() }?.let { row.put("status", it) }
        ok(JSONObject().put("request", row))
    })
    server.route("DELETE", host, "/api/v1/service-requests/(\\d+)", authed { _, match ->
        val row = request(match) ?: return@authed error(404, "Заявка не найдена")
        FormsHost.requests.remove(row)
        ok(JSONObject().put("deleted", row.optInt("id")))
    })

    server.route("GET", host, "/api/v1/clients", authed { call, _ ->
        val q = call.query["q"].orEmpty().trim().lowercase()
        ok(JSONArray(FormsHost.clients.filter { q.isBlank() || it.toString().lowercase().contains(q) }))
    })
    server.route("POST", host, "/api/v1/clients/(\\d+)/reset-login-attempts", authed { _, match ->
        val client = FormsHost.clients.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() } ?: return@authed error(404, "Клиент не найден")
        val cleared = client.optInt("failed_login_attempts")
        client.put("failed_login_attempts", 0).remove("locked_until")
        ok(JSONObject().put("cleared", cleared))
    })
    server.route("GET", host, "/api/v1/clients/(\\d+)/services", authed { _, match -> ok(servicesOf(match.groupValues[1].toInt())) })
    server.route("POST", host, "/api/v1/clients/(\\d+)/services", authed { call, match ->
        val clientId = match.groupValues[1].toInt()
        if (FormsHost.clients.none { it.optInt("id") == clientId }) return@authed error(404, "Клиент не найден")
        val body = call.json()
        if (body.optString("name").isBlank()) return@authed error(400, "Введите название услуги")
        FormsHost.services += JSONObject(body.toString()).put("id", FormsHost.newId()).put("client_id", clientId)
        ok(servicesOf(clientId))
    })
    server.route("PATCH", host, "/api/v1/client-services/(\\d+)", authed { call, match ->
        val row = FormsHost.services.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() } ?: return@authed error(404, "Услуга не найдена")
        val body = call.json()
        if (body.has("name") && body.optString("name").isBlank()) return@authed error(400, "Введите название услуги")
        body.keys().forEach { if (it != "id" && it != "client_id") row.put(it, body.get(it)) }
        ok(servicesOf(row.optInt("client_id")))
    })
    server.route("DELETE", host, "/api/v1/client-services/(\\d+)", authed { _, match ->
        val row = FormsHost.services.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() } ?: return@authed error(404, "Услуга не найдена")
        FormsHost.services.remove(row)
        ok(servicesOf(row.optInt("client_id")))
    })
}
