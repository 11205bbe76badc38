// Stand-in for the VPN admin API (vpn-api.example) that NativeVpnApi talks to: app-code login,
// the signed-in user, clients, VPN profiles, server nodes, traffic and the global VPN-access switch.
// State lives in VpnApiData, so each action shows on the next load.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** vpn-api's data: clients and profiles in creation order, the server nodes, the global switch. */
object VpnApiData {
    val clients = mutableListOf<JSONObject>()
    val profiles = mutableListOf<JSONObject>()
    val nodes = mutableListOf<JSONObject>()
    var accessEnabled = true
    private var lastId = 0
    private val random = SecureRandom()

    init { reset() }

    /** Empties the data; two enabled nodes and one switched off, as a fresh install has them. */
    @Synchronized fun reset() {
        clients.clear()
        profiles.clear()
        nodes.clear()
        accessEnabled = true
        nodes += node("nl-1", "NL", true)
        nodes += node("de-1", "DE", true)
        nodes += node("fi-old", "FI", false)
    }

    fun nextId(): Int = ++lastId

    fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    /**
     * Each node's public_key is 32 random bytes from key(). A real WireGuard public key is derived
     * from a private key, and these nodes hold none. So a downloaded config has WireGuard's
     * format, but no server matches its peer key.
     */
    private fun node(name: String, country: String, enabled: Boolean) = JSONObject()
        .put("id", nextId()).put("name", name).put("country", country).put("enabled", enabled)
        .put("host", "$name.vpn.example").put("port", 51820).put("public_key", key())

    /** A profile as the API shows it: with its client's name and the remaining traffic. */
    fun view(profile: JSONObject): JSONObject {
        val view = JSONObject(profile.toString())
        view.remove("private_key")
        val limit = profile.optDouble("traffic_limit_gb", 0.0)
        val remaining = if (limit > 0) (limit + profile.optDouble("traffic_gift_gb", 0.0) - profile.optDouble("traffic_used_gb", 0.0)).coerceAtLeast(0.0) else 0.0
        view.put("traffic_remaining_gb", remaining)
        view.put("client_name", clients.firstOrNull { it.optInt("id") == profile.optInt("client_id") }?.optString("full_name").orEmpty())
        return view
    }
}

private val profileKeys = listOf("config_name", "server_node_id", "country", "mode", "security_mode", "status", "traffic_limit_gb", "traffic_used_gb", "speed_mbps", "speed_limit_enabled", "quota_mode", "expires_at", "notes")

fun installVpnApi(server: StubServer) {
    val host = "vpn-api.example"
    val data = VpnApiData
    // Every route but the code exchange needs a signed-in user; handlers run one at a time.
    fun signed(method: String, path: String, handle: (StubServer.Call, MatchResult) -> StubServer.Reply) =
        server.route(method, host, path) { call, match ->
            if (server.userOf(call) == null) unauthorized else synchronized(data) { handle(call, match) }
        }
    fun profileOr404(match: MatchResult, then: (JSONObject) -> StubServer.Reply): StubServer.Reply =
        data.profiles.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() }?.let(then) ?: error(404, "VPN профиль не найден")
    fun matches(obj: JSONObject, q: String, vararg keys: String) = q.isBlank() || keys.any { obj.optString(it).contains(q, ignoreCase = true) }

    server.route("POST", host, "/api/v1/workspace/app-login-code/exchange") { call, _ -> server.exchangeLoginCode(call) }
    signed("GET", "/api/v1/auth/me") { call, _ -> ok(server.userOf(call)!!) }

    signed("GET", "/api/v1/clients") { call, _ ->
        val q = call.query["q"].orEmpty().trim()
        val found = data.clients.filter { matches(it, q, "full_name", "phone", "email") }
        ok(JSONArray(if (call.query["sort_dir"] == "desc") found.reversed() else found))
    }
    signed("POST", "/api/v1/clients") { call, _ ->
        val body = call.json()
        if (body.optString("full_name").isBlank()) return@signed error(422, "Укажите имя клиента")
        val client = JSONObject(body.toString()).put("id", data.nextId()).put("created_at", LocalDate.now().toString())
        client.remove("cabinet_password")
        data.clients += client
        ok(JSONObject().put("client", client))
    }
    signed("DELETE", "/api/v1/clients/(\\d+)") { _, match ->
        val id = match.groupValues[1].toInt()
        if (!data.clients.removeIf { it.optInt("id") == id }) return@signed error(404, "Клиент не найден")
        data.profiles.removeIf { it.optInt("client_id") == id }
        ok(JSONObject().put("ok", true))
    }

    signed("GET", "/api/v1/server-nodes") { call, _ ->
        ok(JSONArray(data.nodes.filter { call.query["enabled"] != "true" || it.optBoolean("enabled") }.map { JSONObject(it.toString()).apply { remove("public_key") } }))
    }
    signed("GET", "/api/v1/traffic/vpn-global-access") { _, _ -> ok(JSONObject().put("enabled", data.accessEnabled)) }
    signed("POST", "/api/v1/traffic/vpn-global-access") { call, _ ->
        when (call.json().optString("action")) {
            "disable" -> data.accessEnabled = false
            "enable" -> data.accessEnabled = true
            else -> return@signed error(422, "action: enable или disable")
        }
        ok(JSONObject().put("enabled", data.accessEnabled))
    }

    signed("GET", "/api/v1/vpn/profiles") { call, _ ->
        val q = call.query["q"].orEmpty().trim()
        ok(JSONArray(data.profiles.map { data.view(it) }.filter { matches(it, q, "config_name", "client_name", "country", "notes") }))
    }
    // Checks and copies the editable keys of a POST/PATCH body into [profile]; an error reply or null.
    fun applyBody(body: JSONObject, profile: JSONObject): StubServer.Reply? {
        val nodeId = body.optInt("server_node_id", profile.optInt("server_node_id"))
        if (nodeId != 0 && data.nodes.none { it.optInt("id") == nodeId }) return error(422, "Сервер не найден")
        profileKeys.filter { body.has(it) }.forEach { profile.put(it, body.get(it)) }
        if (profile.optString("country").isBlank()) profile.put("country", data.nodes.firstOrNull { it.optInt("id") == nodeId }?.optString("country").orEmpty())
        return null
    }
    signed("POST", "/api/v1/vpn/profiles") { call, _ ->
        val body = call.json()
        val client = data.clients.firstOrNull { it.optInt("id") == body.optInt("client_id") } ?: return@signed error(422, "Клиент не найден")
        val id = data.nextId()
        val profile = JSONObject().put("id", id).put("client_id", client.optInt("id")).put("status", "active").put("private_key", data.key())
        applyBody(body, profile)?.let { return@signed it }
        if (profile.optString("config_name").isBlank()) profile.put("config_name", "vpn-$id")
        data.profiles += profile
        ok(data.view(profile))
    }
    signed("PATCH", "/api/v1/vpn/profiles/(\\d+)") { call, match ->
        profileOr404(match) { profile -> applyBody(call.json(), profile) ?: ok(data.view(profile)) }
    }
    signed("POST", "/api/v1/vpn/profiles/(\\d+)/(pause|resume)") { _, match ->
        profileOr404(match) { profile ->
            profile.put("status", if (match.groupValues[2] == "pause") "paused" else "active")
            ok(data.view(profile))
        }
    }
    signed("POST", "/api/v1/vpn/profiles/(\\d+)/extend") { call, match ->
        profileOr404(match) { profile ->
            val body = call.json()
            val days = body.optInt("days")
            if (days <= 0) return@profileOr404 error(422, "Укажите число дней")
            val current = runCatching { LocalDate.parse(profile.optString("expires_at")) }.getOrNull()
            val from = if (current == null || current.isBefore(LocalDate.now())) LocalDate.now() else current
            profile.put("expires_at", from.plusDays(days.toLong()).toString())
            profile.put("traffic_limit_gb", profile.optDouble("traffic_limit_gb", 0.0) + body.optDouble("extra_gb", 0.0))
            ok(JSONObject().put("vpn_profile", data.view(profile)))
        }
    }
    signed("POST", "/api/v1/vpn/profiles/(\\d+)/gift") { call, match ->
        profileOr404(match) { profile ->
            val amount = call.json().optInt("amount_gb")
            when {
                amount <= 0 -> error(422, "Укажите объём подарка")
                profile.optDouble("traffic_limit_gb", 0.0) <= 0 -> error(422, "У VPN нет лимита трафика")
                else -> {
                    profile.put("traffic_gift_gb", profile.optDouble("traffic_gift_gb", 0.0) + amount)
                    ok(JSONObject().put("vpn_profile", data.view(profile)))
                }
            }
        }
    }
    signed("DELETE", "/api/v1/vpn/profiles/(\\d+)") { _, match ->
        profileOr404(match) { profile ->
            data.profiles.remove(profile)
            ok(JSONObject().put("ok", true))
        }
    }
    signed("GET", "/api/v1/vpn/profiles/(\\d+)/download") { _, match ->
        profileOr404(match) { profile ->
            val id = profile.optInt("id")
            val node = data.nodes.firstOrNull { it.optInt("id") == profile.optInt("server_node_id") } ?: return@profileOr404 error(422, "У VPN не выбран сервер")
            val conf = "[Interface]\nPrivateKey = ${profile.optString("private_key")}\nAddress = 10.66.${id / 250}.${id % 250 + 2}/32\nDNS = 10.66.0.1\n\n" +
                "[Peer]\nPublicKey = ${node.optString("public_key")}\nEndpoint = ${node.optString("host")}:${node.optInt("port")}\nAllowedIPs = 0.0.0.0/0, ::/0\n"
            val name = profile.optString("config_name").replace(Regex("[^A-Za-z0-9._-]"), "_")
            StubServer.Reply(200, conf.toByteArray(), "text/plain; charset=utf-8").apply { headers["Content-Disposition"] = "attachment; filename=\"$name.conf\"" }
        }
    }
}
