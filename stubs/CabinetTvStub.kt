// Stand-in for the cabinet's TV side: the IPTV stream host (iptv.example: each client's channels
// as small HLS streams, an MPEG-TS of silent AAC per segment), the TV player that shows a sign-in
// code (cabinet-api.example player-qr), the cinema-code desk (cabinet-api.example cinema-code) and
// any web host that serves an M3U playlist (playlists.example).
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Codes that TV players show, waiting for a cabinet: code -> player (code, authorized_client_id). */
val cabinetTvPlayers = ConcurrentHashMap<String, JSONObject>()
/** Cinema codes the cabinet sent: client_id, code, note. */
val cabinetCinemaCodes = CopyOnWriteArrayList<JSONObject>()
/** M3U playlists on the web: path (after playlists.example) -> text. */
val cabinetTvPlaylists = ConcurrentHashMap<String, String>()
/** Stream tokens the cabinet handed out: token -> account. */
private val streamTokens = ConcurrentHashMap<String, JSONObject>()
private val random = SecureRandom()

/** What a TV player does when it starts unpaired: shows a fresh code. */
fun cabinetTvPlayerCode(): String {
    var code: String
    do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
    while (cabinetTvPlayers.putIfAbsent(code, JSONObject().put("code", code)) != null)
    return code
}

/** The "player" part of the cabinet's tv/access: where and with which token the account's channels stream. */
fun cabinetTvPlayer(account: JSONObject): JSONObject {
    val token = account.optString("stream_token").ifBlank {
        ("st" + (1..16).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")).also { account.put("stream_token", it) }
    }
    streamTokens[token] = account
    return JSONObject().put("stream_base", "https://iptv.example").put("token", token)
}

private fun channelIds(account: JSONObject): Set<String> {
    val categories = account.optJSONArray("tv_categories") ?: return emptySet()
    return (0 until categories.length()).flatMap { c ->
        val channels = categories.getJSONObject(c).optJSONArray("channels") ?: return@flatMap emptyList()
        (0 until channels.length()).map { channels.getJSONObject(it).optString("id") }
    }.toSet()
}

private const val SegmentSeconds = 2
private const val Segments = 6

private fun crc32Mpeg(data: ByteArray): Int {
    var crc = -1
    for (b in data) {
        crc = crc xor ((b.toInt() and 0xFF) shl 24)
        repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
    }
    return crc
}

private fun section(body: ByteArray): ByteArray {
    val crc = crc32Mpeg(body)
    return body + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
}

/** TS packets of [payload] on [pid]; the first one starts the unit, the last one is stuffed to 188 bytes. */
private fun packets(pid: Int, payload: ByteArray, out: ByteArrayOutputStream) {
    var offset = 0
    var counter = 0
    while (offset < payload.size) {
        val chunk = minOf(184, payload.size - offset)
        val start = if (offset == 0) 0x40 else 0
        out.write(0x47); out.write(start or (pid shr 8)); out.write(pid and 0xFF)
        if (chunk < 184) {
            out.write(0x30 or (counter and 0x0F))
            val adaptation = 183 - chunk
            out.write(adaptation)
            if (adaptation > 0) { out.write(0x00); repeat(adaptation - 1) { out.write(0xFF) } }
        } else {
            out.write(0x10 or (counter and 0x0F))
        }
        out.write(payload, offset, chunk)
        offset += chunk
        counter++
    }
}

/** One segment: PAT, PMT (one ADTS AAC stream on PID 0x101) and a PES of silent AAC-LC stereo 48 kHz frames. */
private fun tsSegment(index: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val pat = section(byteArrayOf(0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, 0xF0.toByte(), 0x00))
    packets(0, byteArrayOf(0) + pat, out)
    val pmt = section(byteArrayOf(0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00,
        0x0F, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00))
    packets(0x1000, byteArrayOf(0) + pmt, out)
    val raw = byteArrayOf(0x21, 0x10, 0x04, 0x60, 0x8C.toByte(), 0x1C)
    val frameLength = 7 + raw.size
    val frames = ByteArrayOutputStream()
    repeat(48_000 * SegmentSeconds / 1024) {
        frames.write(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x4C, (0x80 or (frameLength shr 11)).toByte(), (frameLength shr 3).toByte(),
            (((frameLength and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()))
        frames.write(raw)
    }
    val pts = 90_000L * (10 + index * SegmentSeconds)
    val es = frames.toByteArray()
    val pes = byteArrayOf(0x00, 0x00, 0x01, 0xC0.toByte(), ((es.size + 8) shr 8).toByte(), (es.size + 8).toByte(), 0x80.toByte(), 0x80.toByte(), 0x05,
        (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(), (((pts shr 14).toInt() and 0xFE) or 1).toByte(),
        (pts shr 7).toByte(), (((pts shl 1).toInt() and 0xFE) or 1).toByte()) + es
    packets(0x101, pes, out)
    return out.toByteArray()
}

fun installCabinetTv(server: StubServer) {
    val cabinet = "cabinet-api.example"
    val base = "/api/v1/cabinet"
    fun account(call: StubServer.Call): JSONObject? = server.userOf(call)?.takeIf { it in cabinetAccounts }

    server.route("POST", cabinet, "$base/player-qr/authorize") { call, _ ->
        val account = account(call) ?: return@route unauthorized
        val player = cabinetTvPlayers[call.json().optString("code").trim()] ?: return@route error(404, "Код ТВ не найден")
        if (player.has("authorized_client_id")) return@route error(409, "Этот ТВ уже подключён")
        player.put("authorized_client_id", account.getInt("id"))
        ok(JSONObject().put("ok", true).put("code", player.getString("code")))
    }
    server.route("POST", cabinet, "$base/cinema-code") { call, _ ->
        val account = account(call) ?: return@route unauthorized
        val body = call.json()
        val code = body.optString("code").trim()
        if (code.isEmpty()) return@route error(422, "Пустой код")
        cabinetCinemaCodes += JSONObject().put("client_id", account.getInt("id")).put("code", code).put("note", body.optString("note"))
        ok(JSONObject().put("ok", true))
    }

    val channelPath = "/api/v1/public/channels/([^/]+)"
    fun streamAllowed(call: StubServer.Call, id: String): Boolean = streamTokens[call.query["token"].orEmpty()]?.let { id in channelIds(it) } == true
    server.route("GET", "iptv.example", "$channelPath/playlist.m3u8") { call, match ->
        if (!streamAllowed(call, match.groupValues[1])) return@route error(403, "Нет доступа к каналу")
        val token = call.query["token"].orEmpty()
        val text = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SegmentSeconds\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            repeat(Segments) { append("#EXTINF:$SegmentSeconds.0,\nseg-$it.ts?token=$token\n") }
            append("#EXT-X-ENDLIST\n")
        }
        StubServer.Reply(200, text.toByteArray(), "application/vnd.apple.mpegurl")
    }
    server.route("GET", "iptv.example", "$channelPath/seg-(\\d+)\\.ts") { call, match ->
        val index = match.groupValues[2].toInt()
        if (!streamAllowed(call, match.groupValues[1]) || index >= Segments) error(403, "Нет доступа к каналу")
        else StubServer.Reply(200, tsSegment(index), "video/mp2t")
    }
    server.route("GET", "playlists.example", "/(.+)") { _, match ->
        val text = cabinetTvPlaylists[match.groupValues[1]] ?: return@route error(404, "Плейлист не найден")
        StubServer.Reply(200, text.toByteArray(), "audio/x-mpegurl")
    }
}
