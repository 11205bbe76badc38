package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The TV tab's current channel, process-wide; [store] keeps it across restarts (persistTvSelection). */
internal object CabinetTvSelectionState {
    var categoryIndex: Int = 0
    var categoryTitle: String = ""
    var channelIndex: Int = -1
    var channelName: String = ""
    var primaryUrl: String = ""
    var fallbackUrl: String = ""
    var autoplay: Boolean = false
    var store: SharedPreferences? = null

    /** Reads the last persisted channel from the cabinet prefs. */
    fun restore(prefs: SharedPreferences) {
        store = prefs
        categoryIndex = prefs.getInt("tv_category_index", 0)
        categoryTitle = prefs.getString("tv_category_title", null).orEmpty()
        channelIndex = prefs.getInt("tv_channel_index", -1)
        channelName = prefs.getString("tv_channel_name", null).orEmpty()
        primaryUrl = prefs.getString("tv_channel_url", null).orEmpty()
        fallbackUrl = prefs.getString("tv_channel_fallback_url", null).orEmpty()
        autoplay = prefs.getBoolean("tv_autoplay", false)
    }
}

/** Writes the picked channel to the cabinet prefs, so that the TV tab reopens on it. */
internal fun persistTvSelection(
    categoryIndexState: MutableIntState,
    selectedCategoryTitleState: MutableState<String>,
    selectedIndexState: MutableIntState,
    selectedNameState: MutableState<String>,
    selectedUrlState: MutableState<String>,
    selectedFallbackUrlState: MutableState<String>,
    autoplayState: MutableState<Boolean>,
) {
    CabinetTvSelectionState.store?.edit()
        ?.putInt("tv_category_index", categoryIndexState.intValue)
        ?.putString("tv_category_title", selectedCategoryTitleState.value)
        ?.putInt("tv_channel_index", selectedIndexState.intValue)
        ?.putString("tv_channel_name", selectedNameState.value)
        ?.putString("tv_channel_url", selectedUrlState.value)
        ?.putString("tv_channel_fallback_url", selectedFallbackUrlState.value)
        ?.putBoolean("tv_autoplay", autoplayState.value)
        ?.apply()
}

/**
 * The channel's playable stream: its own "stream_url" (or a playlist's "url"), else the player's
 * public channel stream built from the channel id; "" when there is neither.
 */
fun JSONObject.channelStreamUrl(player: JSONObject?): String {
    val own = normalizeStreamUrl(optString("stream_url").ifBlank { optString("url") })
    if (own.isNotBlank()) return own
    val base = player?.optString("stream_base").orEmpty().trim().trimEnd('/')
    val id = optString("id").trim()
    if (base.isBlank() || id.isBlank()) return ""
    val token = player?.optString("token").orEmpty()
    return "$base/api/v1/public/channels/${Uri.encode(id)}/playlist.m3u8" + if (token.isNotBlank()) "?token=${Uri.encode(token)}" else ""
}

@JvmName("channelStreamUrlOf")
fun channelStreamUrl(channel: JSONObject, player: JSONObject): String = channel.channelStreamUrl(player)

/** The channel's reserve stream ("" when it has none). */
@Suppress("UNUSED_PARAMETER")
fun JSONObject.channelFallbackStreamUrl(player: JSONObject?): String = normalizeStreamUrl(optString("fallback_url"))

/** The channel's other routes to the same stream (strings or objects with "url"). */
@Suppress("UNUSED_PARAMETER")
fun JSONObject.channelRouteUrls(player: JSONObject?): List<String> {
    val routes = arr("routes")
    return (0 until routes.length()).map { i -> routes.optJSONObject(i)?.optString("url") ?: routes.optString(i) }
        .map { normalizeStreamUrl(it) }.filter { it.isNotBlank() }.distinct()
}

/** Every URL the channel can play from: its stream, its reserve and its routes. */
fun channelPlayableUrls(channel: JSONObject, player: JSONObject): List<String> =
    (listOf(channel.channelStreamUrl(player), channel.channelFallbackStreamUrl(player)) + channel.channelRouteUrls(player))
        .filter { it.isNotBlank() }.distinct()

/** A stream URL as the player opens it. */
fun normalizeStreamUrl(value: String): String = normalizeUrl(value.trim().trim('"'))

/** The code a TV player shows: from a scanned link its "code" (or last path part); no spaces or dashes; upper case. */
fun normalizeTvQrCode(raw: String): String {
    val text = raw.trim()
    val fromLink = if (text.contains("://")) Uri.parse(text).let { it.getQueryParameter("code") ?: it.lastPathSegment } else null
    return (fromLink ?: text).filterNot { it.isWhitespace() || it == '-' }.uppercase(Locale.ROOT)
}

/** Sends the cinema code ("Код отправлен"). */
suspend fun cinemaCodeAction(token: String, cinemaCode: MutableState<String>): String = CinemaCodeSubmit(token, cinemaCode)()

/** A category chip: selects it. */
internal class CategorySelectAction(private val categoryIndex: Int, private val categoryIndexState: MutableIntState) : () -> Unit {
    override fun invoke() {
        categoryIndexState.intValue = categoryIndex
    }
}

/** A category chip over search hits: opens the category and ends the search. */
internal class TvCategorySelect(
    private val categoryIndex: Int,
    private val channelSearchQueryState: MutableState<String>,
    private val categoryIndexState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        categoryIndexState.intValue = categoryIndex
        channelSearchQueryState.value = ""
    }
}

/** A channel of the local playlist: plays it (not persisted: the playlist lives on this device). */
internal class ChannelPlayAction(
    private val channel: JSONObject,
    private val player: JSONObject,
    private val onMessage: (String) -> Unit,
    private val selectedNameState: MutableState<String>,
    private val selectedUrlState: MutableState<String>,
    private val autoplayState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedNameState.value = channel.optString("name")
        selectedUrlState.value = channelStreamUrl(channel, player)
        autoplayState.value = selectedUrlState.value.isNotBlank()
        onMessage("Канал открыт: ${selectedNameState.value.ifBlank { "Канал" }}")
    }
}

@Composable
internal fun ChannelRow(name: String, active: Boolean, onClick: () -> Unit) {
    Text(
        (if (active) "▶ " else "") + name,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CabinetCard)
            .border(1.dp, if (active) Gold else CabinetCard, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (active) Gold else TextMain,
        fontSize = 14.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
    )
}

/** An M3U playlist as categories ("title", "channels": [{"name", "url"}]), by group-title / #EXTGRP. */
internal fun parseM3uPlaylist(text: String): List<JSONObject> {
    val groups = LinkedHashMap<String, JSONArray>()
    var name = ""
    var group = ""
    text.lineSequence().map { it.trim() }.forEach { line ->
        when {
            line.startsWith("#EXTINF", ignoreCase = true) -> {
                var quoted = false
                val comma = line.indices.firstOrNull { i -> if (line[i] == '"') quoted = !quoted; line[i] == ',' && !quoted }
                name = comma?.let { line.substring(it + 1).trim() }.orEmpty()
                // An #EXTGRP line may come before the #EXTINF it belongs to.
                group = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1)?.trim() ?: group
            }
            line.startsWith("#EXTGRP:", ignoreCase = true) -> group = line.substringAfter(':').trim()
            line.isEmpty() || line.startsWith("#") -> Unit
            else -> {
                groups.getOrPut(group.ifBlank { "Без категории" }) { JSONArray() }
                    .put(JSONObject().put("name", name.ifBlank { line }).put("url", line))
                name = ""
                group = ""
            }
        }
    }
    return groups.map { (title, channels) -> JSONObject().put("title", title).put("channels", channels) }
}

private fun fetchPlaylistText(url: String): String {
    if (Uri.parse(url).host.isNullOrBlank() || url.any { it.isWhitespace() }) error("Неверная ссылка на плейлист")
    val connection = URL(AppSettings.serverUrl(url)).openConnection() as HttpURLConnection
    connection.connectTimeout = 12_000
    connection.readTimeout = 30_000
    try {
        val code = connection.responseCode
        if (code !in 200..299) error("Плейлист не загрузился: HTTP $code")
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally {
        connection.disconnect()
    }
}

/**
 * Opens an M3U playlist from a URL (sourceType "url") or a picked file (sourceType "file", value a
 * content Uri) as the TV tab's local channel list, and remembers the source for the next start.
 */
suspend fun loadLocalPlaylist(
    context: Context,
    localIptvPrefs: SharedPreferences,
    onMessage: (String) -> Unit,
    localPlaylistLoading: MutableState<Boolean>,
    localPlaylistSource: MutableState<String>,
    localPlaylistLabel: MutableState<String>,
    localPlaylistCategories: MutableState<List<JSONObject>>,
    localPlaylistUrl: MutableState<String>,
    useLocalPlaylist: MutableState<Boolean>,
    localPlaylistStatus: MutableState<String>,
    sourceType: String,
    value: String,
    label: String,
    showOpeningMessage: Boolean,
) {
    val source = if (sourceType == "file") value.trim() else normalizeUrl(value)
    if (source.isEmpty()) {
        onMessage("Укажите ссылку на плейлист")
        return
    }
    localPlaylistLoading.value = true
    try {
        val text = withContext(Dispatchers.IO) {
            if (sourceType == "file") {
                context.contentResolver.openInputStream(Uri.parse(source))?.use { it.readBytes().toString(Charsets.UTF_8) }
                    ?: error("Файл плейлиста не открылся")
            } else {
                fetchPlaylistText(source)
            }
        }
        val categories = parseM3uPlaylist(text)
        if (categories.isEmpty()) error("В плейлисте нет каналов")
        val title = label.ifBlank { "Плейлист" }
        localPlaylistCategories.value = categories
        localPlaylistSource.value = sourceType
        localPlaylistUrl.value = source
        localPlaylistLabel.value = title
        useLocalPlaylist.value = true
        localPlaylistStatus.value = "$title: ${categories.sumOf { it.arr("channels").length() }} каналов"
        localIptvPrefs.edit()
            .putString("source_type", sourceType)
            .putString("source", source)
            .putString("label", title)
            .putBoolean("use_local", true)
            .apply()
        if (showOpeningMessage) onMessage("Плейлист открыт: $title")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        localPlaylistStatus.value = e.message ?: "Плейлист не загрузился"
        onMessage(localPlaylistStatus.value)
    } finally {
        localPlaylistLoading.value = false
    }
}

/** The TV screen's name for [loadLocalPlaylist]; [auto] reports the opened playlist. */
suspend fun tvScreenLoadLocalPlaylist(
    context: Context,
    preferences: SharedPreferences,
    onMessage: (String) -> Unit,
    localPlaylistLoading: MutableState<Boolean>,
    localPlaylistSource: MutableState<String>,
    localPlaylistLabel: MutableState<String>,
    localPlaylistCategories: MutableState<List<JSONObject>>,
    localPlaylistUrl: MutableState<String>,
    useLocalPlaylist: MutableState<Boolean>,
    localPlaylistStatus: MutableState<String>,
    sourceType: String,
    value: String,
    label: String,
    auto: Boolean,
) = loadLocalPlaylist(
    context, preferences, onMessage, localPlaylistLoading, localPlaylistSource, localPlaylistLabel, localPlaylistCategories,
    localPlaylistUrl, useLocalPlaylist, localPlaylistStatus, sourceType, value, label, showOpeningMessage = auto,
)
