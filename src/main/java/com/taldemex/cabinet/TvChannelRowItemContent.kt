/*
 * Renders one channel row of a lazy list whose items are Triples of category index, channel index
 * and channel JSON. It takes the display name and the set of playable URLs from the channel and
 * the stream player config. The row is highlighted when the current selected URL is among those
 * URLs. The click handler is a remembered ChannelSelectAction that receives the row's indices, the
 * channel and every shared selection state owned by the caller.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class TvChannelRowItemContent(
    private val items: List<Any?>,
    private val streamPlayer: JSONObject,
    private val categoryIndexState: MutableIntState,
    private val selectedCategoryTitleState: MutableState<String>,
    private val categories: List<JSONObject>,
    private val selectedIndexState: MutableIntState,
    private val selectedNameState: MutableState<String>,
    private val selectedUrlState: MutableState<String>,
    private val selectedFallbackUrlState: MutableState<String>,
    private val selectedRouteUrlsState: MutableState<List<String>>,
    private val autoplayState: MutableState<Boolean>,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The item must be a Triple whose first two parts are Numbers and whose third is a
        // JSONObject, otherwise the casts throw.
        val itemData = items[index] as Triple<*, *, *>
        val categoryIndex = (itemData.first as Number).toInt()
        // The channel position carried in the Triple, not the row position.
        val channelIndex = (itemData.second as Number).toInt()
        val channel = itemData.third as JSONObject
        // A missing or blank name falls back to a fixed placeholder label.
        val name = channel.optString("name").ifBlank { "Канал" }
        val play = channelPlayableUrls(channel, streamPlayer)
        // A blank selection marks no row active.
        val active = selectedUrlState.value.isNotBlank() && selectedUrlState.value in play
        // Keyed on every captured value, so a new action is built whenever any of them changes,
        // such as when this slot shows a different channel, instead of keeping stale indices or
        // states.
        val onClick = remember(categoryIndexState, categoryIndex, selectedCategoryTitleState, categories, selectedIndexState, channelIndex, selectedNameState, channel, selectedUrlState, streamPlayer, selectedFallbackUrlState, selectedRouteUrlsState, autoplayState, onMessage) {
            ChannelSelectAction(categoryIndex, categories, channelIndex, channel, streamPlayer, onMessage, categoryIndexState, selectedCategoryTitleState, selectedIndexState, selectedNameState, selectedUrlState, selectedFallbackUrlState, selectedRouteUrlsState, autoplayState)
        }
        // Because active reads selectedUrlState during composition, the highlight updates when the
        // selection changes.
        ChannelRow(name = name, active = active, onClick = onClick)
    }
}
