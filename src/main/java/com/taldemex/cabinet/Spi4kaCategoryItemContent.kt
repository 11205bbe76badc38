package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class Spi4kaCategoryItemContent(
    private val items: List<Spi4kaRemoteCategory>,
    private val expandedCategories: MutableState<Set<String>>,
    private val onVoice: (Spi4kaRemoteChannel) -> Unit,
    private val onGesture: (Spi4kaRemoteChannel) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Expansion is tracked by title, so categories sharing a title expand and collapse
        // together.
        val expanded = expandedCategories.value.contains(category.title)

        Column(modifier = Modifier.fillMaxWidth()) {
            // The click handler is remembered keyed on expanded and category; a handler kept from
            // an earlier composition would read a stale expanded and toggle the wrong way.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(RemotePanelRaised)
                    .border(1.dp, RemoteLine, RoundedCornerShape(12.dp))
                    .clickable(
                        onClick = remember(expanded, category) {
                            {
                                // Collapse an expanded category, expand a collapsed one
                                expandedCategories.value = if (expanded) {
                                    // Set minus and plus return new sets, so the state gets a new
                                    // value rather than being mutated in place.
                                    expandedCategories.value - category.title
                                } else {
                                    expandedCategories.value + category.title
                                }
                            }
                        },
                    )
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 18dp width keeps titles aligned whether "v" or ">" is shown.
                Text(
                    text = if (expanded) "v" else ">",
                    modifier = Modifier.width(18.dp),
                    color = RemoteBlue,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
                // Weight takes the remaining row width, so a long title is ellipsized instead of
                // pushing out the count.
                Text(
                    text = category.title,
                    modifier = Modifier.weight(1f),
                    color = RemoteText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = category.channels.size.toString(),
                    color = RemoteSoft,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Channel rows are composed only while expanded, all inside this single lazy item, so
            // a large category composes every row at once.
            if (expanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    category.channels.forEach { channel ->
                        Spi4kaChannelPickerRow(
                            category.title,
                            channel,
                            onVoice,
                            onGesture,
                        )
                    }
                }
            }
        }
    }
}
