// Stand-in for the cabinet API's VPN, profile-guard ("DEF") and direct-message endpoints
// (cabinet-api.example /api/v1/cabinet/vpn/..., /profile-guard..., /ad/messages...), for the public
// WireGuard config host (vpn-cabinet.example), for the Gmail mailbox the guard syncs and for a
// provider's consent page (its callback route answers the app link the provider would send the
// browser to). It also stands in for the device's WireGuard tunnel: WireGuardStandIn records the
// state and config it is given, and installCabinetVpn hands it to Spi4kaWireGuard in place of the
// native GoBackend, which a JVM run cannot load.
package com.taldemex.cabinet.stubs

import android.util.Base64
import com.taldemex.cabinet.Spi4kaWireGuard
import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** The device tunnel: tunnel name -> last state, and the config each tunnel was brought up with. */
object WireGuardStandIn : Backend {
    val states = ConcurrentHashMap<String, Tunnel.State>()
    val configs = ConcurrentHashMap<String, Config>()
    override fun getRunningTunnelNames(): Set<String> = states.filterValues { it == Tunnel.State.UP }.keys
    override fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN
    /**
     * Always throws here, while the WireGuard library's GoBackend returns the transfer statistics
     * of the tunnel.
     */
    override fun getStatistics(tunnel: Tunnel): Statistics = throw UnsupportedOperationException("no traffic in the stand-in")
    /**
     * A fixed text, not the Go backend version that GoBackend reports.
     */
    override fun getVersion(): String = "stand-in"
    /**
     * Always false here, and so is lockdown on the next line, while GoBackend asks the system VPN
     * service whether always-on or lockdown is set.
     */
    override fun isAlwaysOn(): Boolean = false
    override fun isLockdownEnabled(): Boolean = false
    /**
     * Only records the state and config and reports the change. No VPN service or interface is
     * started and no VPN permission is checked, while GoBackend needs that permission before a
     * tunnel can come up.
     */
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val next = if (state == Tunnel.State.TOGGLE) (if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else state
        if (next == Tunnel.State.UP) configs[tunnel.name] = config ?: error("a tunnel comes up with a config")
        states[tunnel.name] = next
        tunnel.onStateChange(next)
        return next
    }
}

/** Direct messages: id, from_id, to_id, body. */
val cabinetDirectMessages = CopyOnWriteArrayList<JSONObject>()
/** Gmail mailboxes: account id -> mails (from, subject, body, days_ago, spam). */
val cabinetMailboxes = ConcurrentHashMap<Int, CopyOnWriteArrayList<JSONObject>>()
private val guards = ConcurrentHashMap<Int, JSONObject>()
/** Started provider connections: state -> account id + provider. */
private val guardStates = ConcurrentHashMap<String, Pair<Int, String>>()
/** Public config keys of vpn-cabinet.example: key -> account. */
private val configKeys = ConcurrentHashMap<String, JSONObject>()
private val messageIds = AtomicInteger(5000)
private val random = SecureRandom()
private val guardProviders = linkedMapOf("gmail" to "Gmail", "vk" to "VK")

/** The app link a finished provider connection returns to. */
const val CabinetDefReturn = "https://cabinet-api.example/app/def/oauth"

private fun wgKey(): String = Base64.encodeToString(ByteArray(32).also(random::nextBytes), Base64.NO_WRAP)

/** What the cabinet's admin does to give an account its VPN (or take it away). */
fun cabinetVpnAccess(account: JSONObject, allowed: Boolean, name: String = "Cabinet VPN"): JSONObject {
    val vpn = account.optJSONObject("vpn") ?: JSONObject().put("security_mode", "standard")
    if (!vpn.has("config_url")) {
        vpn.put("config_url", "/c/" + UUID.randomUUID() + ".conf").put("private_key", wgKey())
            .put("address", "10.66.${random.nextInt(250)}.${2 + random.nextInt(250)}/32")
    }
    configKeys[vpn.getString("config_url").removePrefix("/c/").removeSuffix(".conf")] = account
    account.put("vpn", vpn.put("access_allowed", allowed).put("name", name))
    return vpn
}

private val serverPublicKey = wgKey()

private fun wireGuardConfig(account: JSONObject): String {
    val vpn = account.getJSONObject("vpn")
    return "[Interface]\nPrivateKey = ${vpn.getString("private_key")}\nAddress = ${vpn.getString("address")}\nDNS = 10.66.0.1\n\n" +
        "[Peer]\nPublicKey = $serverPublicKey\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn-cabinet.example:51820\n"
}

private fun configReply(account: JSONObject?): StubServer.Reply = when {
    account?.optJSONObject("vpn") == null -> error(404, "VPN-профиля нет")
    !account.getJSONObject("vpn").optBoolean("access_allowed") -> error(403, "VPN выключен для этого кабинета")
    else -> StubServer.Reply(200, wireGuardConfig(account).toByteArray(), "text/plain")
}

/** The profile guard of an account (enabled, providers, reports). */
fun cabinetProfileGuard(account: JSONObject): JSONObject = guards.getOrPut(account.getInt("id")) {
    JSONObject().put("enabled", false).put("reports", JSONArray()).put(
        "providers",
        JSONArray(guardProviders.map { (key, title) -> JSONObject().put("provider", key).put("title", title).put("connected", false).put("account", "") }),
    )
}

private fun provider(guard: JSONObject, key: String): JSONObject? =
    (0 until guard.getJSONArray("providers").length()).map { guard.getJSONArray("providers").getJSONObject(it) }.firstOrNull { it.getString("provider") == key }

private fun addReport(guard: JSONObject, report: JSONObject): JSONObject {
    report.put("id", messageIds.incrementAndGet())
    guard.getJSONArray("reports").put(report)
    return report
}

/** A message [from] one account [to] another, as the other side's app would send it. */
fun cabinetDirectMessage(from: JSONObject, to: JSONObject, body: String): JSONObject =
    JSONObject().put("id", messageIds.incrementAndGet()).put("from_id", from.getInt("id")).put("to_id", to.getInt("id")).put("body", body)
        .also { cabinetDirectMessages += it }

private fun thread(me: Int, other: Int): JSONArray = JSONArray(
    cabinetDirectMessages.filter { (it.getInt("from_id") == me && it.getInt("to_id") == other) || (it.getInt("from_id") == other && it.getInt("to_id") == me) }
        .sortedBy { it.getInt("id") }
        .map { JSONObject().put("id", it.getInt("id")).put("body", it.getString("body")).put("is_mine", it.getInt("from_id") == me) },
)

/** The guard's server-side check of a mail: a link together with a request for a password or code. */
private fun mailLooksPhishing(mail: JSONObject): Boolean {
    val text = (mail.optString("subject") + " " + mail.optString("body")).lowercase()
    return ("http://" in text || "https://" in text) && listOf("пароль", "password", "код", "карт").any { it in text }
}

fun installCabinetVpn(server: StubServer) {
    Spi4kaWireGuard.backend = WireGuardStandIn
    val host = "cabinet-api.example"
    val base = "/api/v1/cabinet"
    fun signedIn(handle: (StubServer.Call, MatchResult, JSONObject) -> StubServer.Reply): (StubServer.Call, MatchResult) -> StubServer.Reply = { call, match ->
        server.userOf(call)?.takeIf { it in cabinetAccounts }?.let { handle(call, match, it) } ?: StubServer.unauthorized
    }

    server.route("PATCH", host, "$base/vpn/security-mode", signedIn { call, _, account ->
        val mode = call.json().optString("security_mode")
        val vpn = account.optJSONObject("vpn")
        when {
            mode !in setOf("standard", "millo_vpn") -> error(422, "Неизвестный режим защиты")
            mode == "millo_vpn" && vpn?.optBoolean("access_allowed") != true -> error(409, "VPN не подключён к кабинету")
            else -> ok(JSONObject().put("security_mode", mode).also { (vpn ?: JSONObject().also { v -> account.put("vpn", v) }).put("security_mode", mode) })
        }
    })
    server.route("GET", host, "$base/vpn/config", signedIn { _, _, account -> configReply(account) })
    server.route("GET", "vpn-cabinet.example", "/c/([^/]+)\\.conf") { _, match -> configReply(configKeys[match.groupValues[1]]) }

    server.route("GET", host, "$base/profile-guard", signedIn { _, _, account -> ok(cabinetProfileGuard(account)) })
    server.route("PUT", host, "$base/profile-guard", signedIn { call, _, account ->
        val body = call.json()
        if (!body.has("enabled")) return@signedIn error(422, "Нечего менять")
        ok(cabinetProfileGuard(account).put("enabled", body.getBoolean("enabled")))
    })
    server.route("GET", host, "$base/profile-guard/connect/([^/]+)", signedIn { _, match, account ->
        val key = match.groupValues[1]
        provider(cabinetProfileGuard(account), key) ?: return@signedIn error(404, "Провайдер не поддерживается")
        val state = UUID.randomUUID().toString()
        guardStates[state] = account.getInt("id") to key
        ok(JSONObject().put("authorization_url", "https://$host$base/profile-guard/oauth/$key/callback?state=$state"))
    })
    // What the provider's page ends in: the user signed in there as the query's "account" and consented.
    server.route("GET", host, "$base/profile-guard/oauth/([^/]+)/callback") { call, match ->
        val started = guardStates.remove(call.query["state"].orEmpty())
        val login = call.query["account"].orEmpty()
        val account = cabinetAccounts.firstOrNull { it.getInt("id") == started?.first }
        if (started?.second != match.groupValues[1] || account == null || login.isBlank()) return@route error(400, "Подключение не подтверждено")
        provider(cabinetProfileGuard(account), started.second)!!.put("connected", true).put("account", login)
        ok(JSONObject().put("return_url", "$CabinetDefReturn?provider=${started.second}&status=connected"))
    }
    server.route("DELETE", host, "$base/profile-guard/connect/([^/]+)", signedIn { _, match, account ->
        val entry = provider(cabinetProfileGuard(account), match.groupValues[1])
        if (entry == null || !entry.getBoolean("connected")) return@signedIn error(404, "Провайдер не подключён")
        entry.put("connected", false).put("account", "")
        ok(cabinetProfileGuard(account))
    })
    server.route("POST", host, "$base/profile-guard/reports", signedIn { call, _, account ->
        ok(addReport(cabinetProfileGuard(account), call.json()))
    })
    server.route("POST", host, "$base/profile-guard/gmail/sync", signedIn { call, _, account ->
        val guard = cabinetProfileGuard(account)
        if (provider(guard, "gmail")?.getBoolean("connected") != true) return@signedIn error(409, "Gmail не подключён")
        val body = call.json()
        // "newer_than:7d -in:spam": the last week's mails outside the spam folder.
        val mails = cabinetMailboxes[account.getInt("id")].orEmpty()
            .filter { !it.optBoolean("spam") && it.optInt("days_ago") <= 7 }
            .take(body.optInt("max_results", 10))
        val phishing = mails.filter(::mailLooksPhishing)
        if (body.optBoolean("auto_spam")) phishing.forEach { mail ->
            mail.put("spam", true)
            addReport(guard, JSONObject().put("source", "gmail").put("blocked", true).put("reason", "фишинг: ${mail.optString("subject")}").put("action", "move_to_spam"))
        }
        ok(JSONObject().put("scanned", mails.size).put("moved_to_spam", if (body.optBoolean("auto_spam")) phishing.size else 0))
    })

    server.route("GET", host, "$base/ad/messages/threads", signedIn { _, _, account ->
        val me = account.getInt("id")
        val others = cabinetDirectMessages.mapNotNull {
            when (me) {
                it.getInt("from_id") -> it.getInt("to_id")
                it.getInt("to_id") -> it.getInt("from_id")
                else -> null
            }
        }.toSet()
        ok(JSONObject().put("items", JSONArray(cabinetAccounts.filter { it.getInt("id") in others }.map {
            JSONObject().put("id", it.getInt("id")).put("display_name", it.optString("display_name")).put("client_code", it.optString("client_code"))
        })))
    })
    server.route("GET", host, "$base/ad/messages/(\\d+)", signedIn { _, match, account ->
        ok(JSONObject().put("items", thread(account.getInt("id"), match.groupValues[1].toInt())))
    })
    server.route("POST", host, "$base/ad/messages/(\\d+)", signedIn { call, match, account ->
        val target = cabinetAccounts.firstOrNull { it.getInt("id") == match.groupValues[1].toInt() } ?: return@signedIn error(404, "Получателя нет")
        val body = call.json().optString("body").trim()
        if (body.isEmpty()) return@signedIn error(422, "Пустое сообщение")
        cabinetDirectMessage(account, target, body)
        ok(JSONObject().put("items", thread(account.getInt("id"), target.getInt("id"))))
    })
    server.route("DELETE", host, "$base/ad/messages/(\\d+)", signedIn { _, match, account ->
        val message = cabinetDirectMessages.firstOrNull { it.getInt("id") == match.groupValues[1].toInt() && it.getInt("from_id") == account.getInt("id") }
            ?: return@signedIn error(404, "Сообщения нет")
        cabinetDirectMessages.remove(message)
        ok(JSONObject().put("ok", true))
    })
}
