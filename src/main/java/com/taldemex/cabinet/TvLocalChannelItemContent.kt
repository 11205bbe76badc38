/*
 * Renders one channel row in a lazy list whose items are channel JSON objects. It resolves the
 * channel's stream URL from the channel and the player config. It marks the row active when that
 * URL equals the selected URL. It wires a remembered ChannelPlayAction to the shared name, URL and
 * autoplay states.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class TvLocalChannelItemContent(
    private val items: List<Any?>,
    private val player: JSONObject,
    private val selectedNameState: MutableState<String>,
    private val selectedUrlState: MutableState<String>,
    private val autoplayState: MutableState<Boolean>,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Each item must be a JSONObject, otherwise the cast throws.
        val channel = items[index] as JSONObject
        val name = channel.optString("name").ifBlank { "Канал" }
        val url = channelStreamUrl(channel, player)
        // A single URL compared by equality, unlike the channel-row variant, which checks
        // membership in a list of playable URLs.
        val active = url == selectedUrlState.value
        // Rebuilt when the channel, the player config, a state or the message callback changes.
        val onClick = remember(selectedNameState, channel, selectedUrlState, player, autoplayState, onMessage) {
            ChannelPlayAction(channel, player, onMessage, selectedNameState, selectedUrlState, autoplayState)
        }
        ChannelRow(name = name, active = active, onClick = onClick)
    }
}
