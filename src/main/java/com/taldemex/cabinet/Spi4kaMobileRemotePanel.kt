package com.taldemex.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Loads the TV player bound to the account (phone/auto) and its channel categories (state). */
internal suspend fun Spi4kaRemoteState.load(token: String) {
    val remote = Spi4kaApi.playerRemoteAuto(token).optString("remote_id")
    remoteId.value = remote
    val state = Spi4kaApi.playerRemoteState(token, remote)
    categories.value = spi4kaRemoteCategories(state)
    nowPlaying.value = state.optJSONObject("now_playing")?.optString("title").orEmpty()
}

/**
 * The SPI4KA player remote through the cabinet server: choose what a tap does (play, bind a phrase,
 * bind the last drawing), pick a category and a channel.
 */
internal fun LazyListScope.spi4kaRemoteSection(
    state: Spi4kaRemoteState,
    token: String,
    drawing: List<Spi4kaGesturePoint>,
    report: (String) -> Unit,
    scope: CoroutineScope,
) {
    val send: (String, String, String, String, String?, List<Spi4kaGesturePoint>?) -> Unit = { action, targetId, targetType, title, phrase, points ->
        scope.launch {
            runCatching {
                val remote = state.remoteId.value.ifBlank { error("ТВ-плеер SPI4KA не найден") }
                val pointsJson = JSONArray((points ?: emptyList()).map { JSONObject().put("x", it.x.toDouble()).put("y", it.y.toDouble()) })
                Spi4kaApi.playerRemoteCommand(token, remote, action, targetId, targetType, title, phrase ?: "", pointsJson)
                state.load(token)
            }.onSuccess { report("$title: команда отправлена на ТВ") }.onFailure { report(it.message ?: "Команда не отправлена") }
        }
    }
    val onVoice: (Spi4kaRemoteChannel) -> Unit = { channel ->
        if (state.phrase.value.isBlank()) report("Введите фразу") else send("bind_phrase", channel.id, "channel", channel.name, state.phrase.value.trim(), null)
    }
    val onGesture: (Spi4kaRemoteChannel) -> Unit = { channel ->
        if (drawing.isEmpty()) report("Сначала нарисуйте фигуру на вкладке «Рисунок»") else send("bind_gesture", channel.id, "channel", channel.name, null, drawing)
    }
    item {
        LaunchedEffect(token) {
            runCatching { state.load(token) }.onFailure { report(it.message ?: "ТВ-плеер SPI4KA не найден") }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Пульт SPI4KA" + state.remoteId.value.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), color = RemoteText, fontWeight = FontWeight.Black)
            if (state.nowPlaying.value.isNotBlank()) Text("Сейчас: ${state.nowPlaying.value}", color = RemoteSoft, fontSize = 12.sp)
            val modes = Spi4kaMobileMode.entries
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(modes.size) { index -> ModeChipItem(modes, state.mode.value) { mode -> ModeSelectClick({ state.mode.value = it }, mode)() }.invoke(this, index) }
            }
            OutlinedTextField(state.phrase.value, { state.phrase.value = it }, Modifier.fillMaxWidth(), label = { Text("Фраза для канала") }, singleLine = true)
        }
    }
    val categories = state.categories.value
    val indices: List<Any> = categories.indices.toList()
    item {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(indices.size, key = CategoryItemKey({ it }, indices)) { index -> CategoryItem(indices, categories, state.categoryIndex).invoke(this, index) }
        }
    }
    val channels: List<Any> = categories.getOrNull(state.categoryIndex.intValue)?.channels.orEmpty()
    items(channels.size, key = ChannelItemKey({ (it as Spi4kaRemoteChannel).id }, channels), contentType = ChannelContentType({ "channel" }, channels)) { index ->
        ChannelItem(channels) { channel, _, _, _, _, _ ->
            when (state.mode.value) {
                Spi4kaMobileMode.Play -> ChannelPlayClick(channel, send)()
                Spi4kaMobileMode.Phrase -> onVoice(channel)
                Spi4kaMobileMode.Drawing -> onGesture(channel)
            }
        }.invoke(this, index)
    }
    item { Text("Все каналы", color = RemoteText, fontWeight = FontWeight.Black) }
    items(categories.size, contentType = Spi4kaChannelPickerContentTypeLookup(Spi4kaChannelPickerNullContentType, categories)) { index -> Spi4kaCategoryItemContent(categories, state.expandedCategories, onVoice, onGesture).invoke(this, index) }
}
