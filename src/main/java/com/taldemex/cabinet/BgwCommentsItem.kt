/*
 * Renders one comment card in a lazy list. The entry at the given index is read as a JSONObject,
 * and its author name, publication label, body and a delete button are laid out in a bordered
 * column. The delete button passes the whole comment object back through onDelete.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class BgwCommentsItem(
    private val items: List<Any?>,
    private val onDelete: (JSONObject) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast fails if the entry at this index is not a JSONObject. A missing author becomes
        // an empty object, so the name lookups below fall through to their defaults.
        val item: JSONObject = items[index] as JSONObject
        val author = item.optJSONObject("author") ?: JSONObject()
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(BgwSoft)
                .border(1.dp, BgwLine, RoundedCornerShape(10.dp)).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The name falls back from display_name to client_code, then to a fixed label, each
            // time the previous value is blank.
            Text(bgwText(author, "display_name").ifBlank { bgwText(author, "client_code").ifBlank { "Пользователь" } }, color = BgwText, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            // Without a title, the publication id is shown instead, e.g. "#42". optInt gives 0
            // when the id is absent, so that case shows "#0".
            Text(bgwText(item, "publication_title").ifBlank { "#${item.optInt("publication_id")}" }, color = BgwMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(bgwText(item, "body"), color = BgwText, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            // remember is keyed on onDelete and item, so the same click lambda is reused across
            // recompositions until either one changes.
            BgwMiniButton("Удалить", modifier = Modifier.fillMaxWidth(), color = BgwRed, onClick = remember(onDelete, item) { { onDelete(item) } })
        }
    }
}
