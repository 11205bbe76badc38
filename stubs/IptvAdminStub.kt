// Stand-in for the admin panel's IPTV admin API (panel.example/api/v1/iptv-admin): a catalogue of
// categories and channels, playlist sources (a client's own or templates) and clients, held in
// memory; saving a source changes what the next load returns.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object IptvAdminState {
    val categories = CopyOnWriteArrayList<JSONObject>()
    val channels = CopyOnWriteArrayList<JSONObject>()
    val sources = CopyOnWriteArrayList<JSONObject>()
    val clients = CopyOnWriteArrayList<JSONObject>()
    private val ids = AtomicInteger(1000)

    fun nextId() = ids.incrementAndGet()

    fun add(list: MutableList<JSONObject>, row: JSONObject): JSONObject = row.put("id", nextId()).also { list += it }
}

fun installIptvAdmin(server: StubServer) {
    val base = "/api/v1/iptv-admin"
    fun listRoute(path: String, rows: List<JSONObject>) = server.route("GET", "panel.example", "$base/$path") { call, _ ->
        if (server.userOf(call) == null) unauthorized else ok(JSONArray(rows))
    }
    listRoute("categories", IptvAdminState.categories)
    listRoute("channels", IptvAdminState.channels)
    listRoute("sources", IptvAdminState.sources)
    listRoute("clients", IptvAdminState.clients)
    server.route("POST", "panel.example", "$base/sources") { call, _ ->
        if (server.userOf(call) == null) return@route unauthorized
        val body = call.json()
        if (body.optString("url").isBlank()) return@route error(422, "Нужен адрес плейлиста")
        ok(IptvAdminState.add(IptvAdminState.sources, body))
    }
    server.route("PATCH", "panel.example", "$base/sources/(\\d+)") { call, match ->
        if (server.userOf(call) == null) return@route unauthorized
        val row = IptvAdminState.sources.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() } ?: return@route error(404, "Источник не найден")
        val body = call.json()
        body.keys().forEach { key -> if (key != "id") row.put(key, body.get(key)) }
        ok(row)
    }
}
