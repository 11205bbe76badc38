/*
 * Applies a channel pick by copying the chosen category and channel into the Compose state
 * holders, mirroring them into CabinetTvSelectionState, persisting them and then sending a
 * message. The class is itself a no-argument function, so an instance can be used directly as a
 * click handler, and all the values it writes are fixed when it is built. Order matters: the
 * states are written first, and every later step reads the values back from them.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChannelSelectAction(
    private val resultCategoryIndex: Int,
    private val categories: List<JSONObject>,
    private val channelIndex: Int,
    private val channel: JSONObject,
    private val streamPlayer: JSONObject?,
    private val onMessage: (String) -> Unit,
    private val categoryIndexState: MutableIntState,
    private val selectedCategoryTitleState: MutableState<String>,
    private val selectedIndexState: MutableIntState,
    private val selectedNameState: MutableState<String>,
    private val selectedUrlState: MutableState<String>,
    private val selectedFallbackUrlState: MutableState<String>,
    private val selectedRouteUrlsState: MutableState<List<String>>,
    private val autoplayState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        categoryIndexState.intValue = resultCategoryIndex
        // If the index is out of range, getOrNull yields null and orEmpty makes the title an empty
        // string instead of throwing.
        selectedCategoryTitleState.value = categories.getOrNull(resultCategoryIndex)?.optString("title").orEmpty()
        selectedIndexState.intValue = channelIndex
        selectedNameState.value = channel.optString("name")
        selectedUrlState.value = channel.channelStreamUrl(streamPlayer)
        selectedFallbackUrlState.value = channel.channelFallbackStreamUrl(streamPlayer)
        selectedRouteUrlsState.value = channel.channelRouteUrls(streamPlayer)
        // Autoplay depends only on the primary URL, so a channel that has only a fallback URL gets
        // autoplay false.
        autoplayState.value = selectedUrlState.value.isNotBlank()
        // The shared selection object gets the values read back from the states, which keeps both
        // in step. Route URLs are not copied to it.
        CabinetTvSelectionState.categoryIndex = resultCategoryIndex
        CabinetTvSelectionState.categoryTitle = selectedCategoryTitleState.value
        CabinetTvSelectionState.channelIndex = channelIndex
        CabinetTvSelectionState.channelName = selectedNameState.value
        CabinetTvSelectionState.primaryUrl = selectedUrlState.value
        CabinetTvSelectionState.fallbackUrl = selectedFallbackUrlState.value
        CabinetTvSelectionState.autoplay = autoplayState.value
        // State holders are passed rather than plain values, and route URLs are left out of what
        // gets persisted.
        persistTvSelection(
            categoryIndexState = categoryIndexState,
            selectedCategoryTitleState = selectedCategoryTitleState,
            selectedIndexState = selectedIndexState,
            selectedNameState = selectedNameState,
            selectedUrlState = selectedUrlState,
            selectedFallbackUrlState = selectedFallbackUrlState,
            autoplayState = autoplayState
        )
        // A blank channel name falls back to the generic word "Канал" in the message.
        onMessage("Канал открыт: ${selectedNameState.value.ifBlank { "Канал" }}")
    }
}
