/*
 * Draws one channel row from items by index. The row is selected when its "id" matches
 * selectedChannelId, and a click passes that id to onChannelSelect.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class ChannelItemContent(
  private val items: List<JSONObject>,
  private val selectedChannelId: Int,
  private val onChannelSelect: (Int) -> Unit,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val channel: JSONObject = items[index]
    // optInt returns 0 when "id" is missing, so such a channel shows as selected whenever
    // selectedChannelId is 0.
    ChannelRow(
      channel = channel,
      selected = selectedChannelId == channel.optInt("id"),
      onClick = remember(onChannelSelect, channel) { { onChannelSelect(channel.optInt("id")) } },
    )
  }
}
