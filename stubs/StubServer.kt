// Stand-in for the app's servers (panel, forms-host, brandhub, cabinet-api, vpn-api, vpn-cabinet,
// domains-public and app-ads, all https://HOST.example in the code): one HTTP server on loopback.
// AppSettings.serverUrl sends https://HOST.example/PATH here as /HOST.example/PATH. State lives in
// memory; each area of the app registers its routes from its own file (see `areas` below).
package com.taldemex.cabinet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    class Call(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
    ) {
        val token: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    class Reply(val status: Int, val body: ByteArray, val type: String) {
        val headers = mutableMapOf<String, String>()
        constructor(status: Int, json: JSONObject) : this(status, json.toString().toByteArray(), "application/json")
        constructor(status: Int, json: JSONArray) : this(status, json.toString().toByteArray(), "application/json")
    }

    private class Route(val method: String, val host: String, val path: Regex, val handle: (Call, MatchResult) -> Reply)

    private val routes = CopyOnWriteArrayList<Route>()
    /** Every request that reached the server, in order (tests read it). */
    val calls = CopyOnWriteArrayList<Call>()
    private var server: HttpServer? = null
    /** Signed-in sessions of every host: token -> user. */
    val tokens = ConcurrentHashMap<String, JSONObject>()
    /** One-time app-login codes that a workspace user made in the web panel: code -> user. */
    val loginCodes = ConcurrentHashMap<String, JSONObject>()

    /** What the web panel does when a user asks for an app code: a fresh 6-digit code. */
    fun issueLoginCode(user: JSONObject): String {
        var code: String
        do code = (100000 + random.nextInt(900000)).toString() while (loginCodes.putIfAbsent(code, user) != null)
        return code
    }

    /** POST .../app-login-code/exchange {"code"}: a code works once and yields a new token. */
    fun exchangeLoginCode(call: Call): Reply {
        val user = loginCodes.remove(call.json().optString("code").trim()) ?: return error(400, "Код не найден или уже использован")
        val token = "tok-" + UUID.randomUUID()
        tokens[token] = user
        return ok(JSONObject().put("access_token", token).put("token_type", "bearer").put("user", user))
    }

    /** The signed-in user of a call, or null when its bearer token is unknown. */
    fun userOf(call: Call): JSONObject? = call.token?.let { tokens[it] }
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** [path] is a regex over the path without the query; groups reach the handler. */
    fun route(method: String, host: String, path: String, handle: (Call, MatchResult) -> Reply) {
        routes += Route(method, host, Regex(path), handle)
    }

    fun start(): StubServer {
        allowPatchOnThisJvm()
        areas.forEach { it(this) }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> serve(exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun serve(exchange: HttpExchange) {
        val reply = runCatching {
            val raw = exchange.requestURI.rawPath.trimStart('/')
            val host = raw.substringBefore('/')
            val path = "/" + raw.substringAfter('/', "")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            val call = Call(exchange.requestMethod, host, URLDecoder.decode(path, "UTF-8"), query, headers, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            calls += call
            routes.firstNotNullOfOrNull { route ->
                if (route.method != call.method || route.host != host) null
                else route.path.matchEntire(call.path)?.let { route.handle(call, it) }
            } ?: error(404, "нет такого адреса: ${call.method} $host${call.path}")
        }.getOrElse { error(500, it.toString()) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    companion object {
        private val random = SecureRandom()

        /** Each area's route installer; an area adds its own line. */
        val areas: List<(StubServer) -> Unit> = listOf(
            ::installAdminHub,
            ::installVpnApi,
            ::installAdminOps,
            ::installRuMobile,
            ::installTvRemote,
            ::installClientsUsers,
            ::installBgw,
            ::installIptvAdmin,
            ::installCabinet,
            ::installClientsServices,
            ::installCabinetTv,
            ::installCabinetVpn,
            ::installCabinetServices,
        )

        /**
         * Android's HttpURLConnection sends PATCH, as the app's clients do; the JVM's refuses it.
         * Under Robolectric the JVM's class is the one in use, so its list of allowed methods
         * gets PATCH in place of TRACE, which the app never sends (needs --add-opens java.base/java.net).
         */
        fun allowPatchOnThisJvm() {
            val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
            field.isAccessible = true
            val methods = field.get(null) as Array<String>
            if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        }

        fun ok(json: JSONObject) = Reply(200, json)
        fun ok(json: JSONArray) = Reply(200, json)
        fun error(status: Int, detail: String) = Reply(status, JSONObject().put("detail", detail))
        val unauthorized get() = error(401, "Требуется вход")
    }
}
