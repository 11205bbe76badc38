// Stand-in for the cabinet server's TV remote relay (cabinet-api.example, player-remote): the SPI4KA
// TV players registered to an account (their channel categories), the commands a phone sends them
// (play a channel, bind a phrase or a drawing to it) and the macros a phone shares, in memory.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** TV remote id -> the macros shared to it, in order. */
val sharedTvMacros = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()

/** A TV player bound to an account, as the player registers it; commands change its state. */
class PlayerRemote(val owner: JSONObject, val categories: JSONArray) {
    val commands = CopyOnWriteArrayList<JSONObject>()
    val phrases = JSONObject()
    val gestures = JSONObject()
    var nowPlaying: JSONObject? = null

    fun state(id: String): JSONObject = JSONObject().put("remote_id", id).put("categories", categories)
        .put("now_playing", nowPlaying ?: JSONObject.NULL).put("phrases", phrases).put("gestures", gestures)
}

/** TV remote id -> its player. */
val playerRemotes = ConcurrentHashMap<String, PlayerRemote>()

/** What the SPI4KA player does when it signs in on a TV: offers its channels to the account's phones. */
fun registerPlayerRemote(remoteId: String, owner: JSONObject, categories: JSONArray) {
    playerRemotes[remoteId] = PlayerRemote(owner, categories)
}

fun installTvRemote(server: StubServer) {
    fun remoteOf(call: StubServer.Call, id: String): PlayerRemote? =
        playerRemotes[id]?.takeIf { it.owner.optInt("id") == server.userOf(call)?.optInt("id") }
    server.route("POST", "cabinet-api.example", "/api/v1/cabinet/player-remote/phone/auto") { call, _ ->
        val user = server.userOf(call) ?: return@route unauthorized
        val id = playerRemotes.entries.firstOrNull { it.value.owner.optInt("id") == user.optInt("id") }?.key
            ?: return@route StubServer.error(404, "ТВ-плеер SPI4KA не найден. Войдите в плеер на ТВ")
        ok(JSONObject().put("remote_id", id))
    }
    server.route("GET", "cabinet-api.example", "/api/v1/cabinet/player-remote/tv/([^/]+)/state") { call, match ->
        if (server.userOf(call) == null) return@route unauthorized
        val remote = remoteOf(call, match.groupValues[1]) ?: return@route StubServer.error(404, "ТВ-плеер не найден")
        ok(remote.state(match.groupValues[1]))
    }
    server.route("POST", "cabinet-api.example", "/api/v1/cabinet/player-remote/tv/([^/]+)/command") { call, match ->
        if (server.userOf(call) == null) return@route unauthorized
        val remote = remoteOf(call, match.groupValues[1]) ?: return@route StubServer.error(404, "ТВ-плеер не найден")
        val command = call.json()
        val target = JSONObject().put("id", command.optString("target_id")).put("type", command.optString("target_type")).put("title", command.optString("title"))
        when (command.optString("action")) {
            "play_channel" -> remote.nowPlaying = target
            "bind_phrase" -> remote.phrases.put(command.optString("phrase").ifBlank { return@route StubServer.error(400, "Пустая фраза") }, target)
            "bind_gesture" -> remote.gestures.put(command.optString("target_id"), command.optJSONArray("points") ?: JSONArray())
            else -> return@route StubServer.error(400, "Неизвестная команда")
        }
        remote.commands += command
        ok(JSONObject().put("ok", true).put("state", remote.state(match.groupValues[1])))
    }
    val macros = "/api/v1/cabinet/player-remote/tv/([^/]+)/macros"
    server.route("POST", "cabinet-api.example", macros) { call, match ->
        if (server.userOf(call) == null) return@route unauthorized
        val macro = call.json()
        if (macro.optJSONArray("steps")?.length() ?: 0 == 0) return@route StubServer.error(400, "В макросе нет шагов")
        sharedTvMacros.getOrPut(match.groupValues[1]) { CopyOnWriteArrayList() } += macro
        ok(JSONObject().put("ok", true))
    }
    server.route("GET", "cabinet-api.example", macros) { call, match ->
        if (server.userOf(call) == null) return@route unauthorized
        ok(JSONObject().put("items", JSONArray(sharedTvMacros[match.groupValues[1]].orEmpty())))
    }
}
