// Stand-in for the admin panel's clients and workspace accounts (panel.example/api/v1/workspace/...),
// as the clients+users admin (CuApi) uses them: account list and passwords, client records, client
// passwords and the failed-login counter behind "reset login attempts".
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** The panel's state for this area; a change shows on the next load. */
object ClientsUsers {
    /** Workspace accounts: username, login_alias, role, segment_title. */
    val accounts = CopyOnWriteArrayList<JSONObject>()
    /** Clients; "failed_login_attempts" counts the failed cabinet logins since the last reset. */
    val clients = CopyOnWriteArrayList<JSONObject>()
    /** Passwords set through the panel: "account:USERNAME" or "client:ID" -> password. */
    val passwords = ConcurrentHashMap<String, String>()
    private val ids = AtomicInteger(0)

    fun addClient(fields: JSONObject): JSONObject {
        val client = JSONObject(fields.toString()).put("id", ids.incrementAndGet())
        if (!client.has("status")) client.put("status", "active")
        if (!client.has("failed_login_attempts")) client.put("failed_login_attempts", 0)
        clients += client
        return client
    }

    fun client(id: Int): JSONObject? = clients.firstOrNull { it.optInt("id") == id }
}

fun installClientsUsers(server: StubServer) {
    val base = "/api/v1/workspace"
    fun authed(handle: (StubServer.Call, MatchResult) -> StubServer.Reply): (StubServer.Call, MatchResult) -> StubServer.Reply =
        { call, match -> if (server.userOf(call) == null) unauthorized else handle(call, match) }
    fun clientOf(match: MatchResult) = ClientsUsers.client(match.groupValues[1].toInt())
    val notFound = error(404, "Клиент не найден")
    val emptyPassword = error(400, "Пароль не может быть пустым")

    server.route("GET", "panel.example", "$base/accounts", authed { _, _ -> ok(JSONArray(ClientsUsers.accounts)) })
    server.route("POST", "panel.example", "$base/accounts/password", authed { call, _ ->
        val body = call.json()
        val account = ClientsUsers.accounts.firstOrNull { it.optString("username") == body.optString("username") }
        when {
            account == null -> error(404, "Аккаунт не найден")
            body.optString("password").isEmpty() -> emptyPassword
            else -> {
                ClientsUsers.passwords["account:" + account.optString("username")] = body.optString("password")
                ok(JSONObject().put("ok", true))
            }
        }
    })
    server.route("GET", "panel.example", "$base/clients", authed { _, _ -> ok(JSONArray(ClientsUsers.clients)) })
    server.route("POST", "panel.example", "$base/clients", authed { call, _ ->
        ok(ClientsUsers.addClient(call.json().apply { remove("id"); remove("failed_login_attempts") }))
    })
    server.route("GET", "panel.example", "$base/clients/(\\d+)", authed { _, m -> clientOf(m)?.let { ok(it) } ?: notFound })
    server.route("PATCH", "panel.example", "$base/clients/(\\d+)", authed { call, m ->
        val client = clientOf(m) ?: return@authed notFound
        val body = call.json()
        body.keys().forEach { key -> if (key != "id" && key != "failed_login_attempts") client.put(key, body.get(key)) }
        ok(client)
    })
    server.route("DELETE", "panel.example", "$base/clients/(\\d+)", authed { _, m ->
        val client = clientOf(m) ?: return@authed notFound
        ClientsUsers.clients.remove(client)
        ok(JSONObject().put("ok", true))
    })
    server.route("POST", "panel.example", "$base/clients/(\\d+)/password", authed { call, m ->
        val client = clientOf(m) ?: return@authed notFound
        val password = call.json().optString("password")
        if (password.isEmpty()) return@authed emptyPassword
        ClientsUsers.passwords["client:" + client.optInt("id")] = password
        ok(JSONObject().put("ok", true))
    })
    server.route("POST", "panel.example", "$base/clients/(\\d+)/reset-login-attempts", authed { _, m ->
        val client = clientOf(m) ?: return@authed notFound
        val cleared = client.optInt("failed_login_attempts")
        client.put("failed_login_attempts", 0)
        ok(JSONObject().put("cleared", cleared))
    })
}
