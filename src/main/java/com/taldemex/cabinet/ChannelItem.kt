/*
 * Renders one channel as a tappable rounded row that shows its name and a trailing arrow. Each
 * list entry must be a Spi4kaRemoteChannel. The entry is read by index and passed, with fixed
 * extra arguments, to the onChannelClick callback the caller supplies.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChannelItem(
    private val items: List<Any>,
    private val onChannelClick: (Spi4kaRemoteChannel, Int, Int, Boolean, Boolean, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An entry of any other type throws ClassCastException. An index outside items throws
        // IndexOutOfBoundsException.
        val channel = items[index] as Spi4kaRemoteChannel
        // Clipping before background and clickable keeps the fill and ripple inside the rounded
        // corners. Padding after clickable makes the padded area tappable too. A tap always passes
        // 0, 0, false, true, false to onChannelClick.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(RemotePanelRaised)
                .border(1.dp, RemoteBlue.copy(alpha = 0.22f), RoundedCornerShape(12.dp))
                .clickable { onChannelClick(channel, 0, 0, false, true, false) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all the width the arrow leaves free. A long name is then
            // cut to one line with an ellipsis instead of pushing the arrow out of the row.
            Text(
                channel.name,
                color = RemoteText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // This marker has a fixed size and no click handler of its own, so taps on it reach
            // the Row's clickable.
            Text("›", color = RemoteSoft, fontWeight = FontWeight.Black, fontSize = 18.sp)
        }
    }
}
