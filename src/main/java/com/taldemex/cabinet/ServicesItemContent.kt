/*
 * Draws one services-list row from a JSONObject item, with a bold title and a status line on the
 * left and a delete button on the right.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Throws ClassCastException if the entry at index is not a JSONObject; index must be within items.
 */
@Composable
fun ServicesItemContent(
    items: List<Any>,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    itemScope: LazyItemScope,
    index: Int,
) { val item = items[index] as JSONObject
Row(
    Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(18.dp))
        .background(Color.White.copy(0.04f))
        .padding(10.dp),
    Arrangement.spacedBy(8.dp),
    Alignment.CenterVertically
) {
    // Weight 1f gives the text column the width the button leaves free, so long titles are cut
    // with an ellipsis and the button stays on the row.
    Column(
        Modifier.weight(1f),
        Arrangement.Top,
        Alignment.Start
    ) {
        // optString returns an empty string for a missing key, so a missing or blank service_label
        // falls back to title.
        Text(
            item.optString("service_label").ifBlank { item.optString("title") },
            color = TextMain,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A missing or blank status is shown as new.
        Text(item.optString("status").ifBlank { "new" }, color = TextSoft, fontSize = 11.sp)
    }
    // Delete button sits at the end of the row, after the weighted text column.
    SmallButton(
        "Удалить",
        onClick = remember(item, scope, onMessage, reload, token) {
            // The handler is rebuilt only when item, scope, onMessage, reload or token changes, so
            // recomposition reuses it.
            deleteServiceAction(item, scope, onMessage, reload, token)
        }
    )
}
}
