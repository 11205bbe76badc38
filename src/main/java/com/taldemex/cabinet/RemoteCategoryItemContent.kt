/*
 * Draws one row of a lazy category list, where items holds category indices into categories and
 * categoryIndex holds the selected one. The row shows that category's title and is highlighted
 * when selected, and clicking it writes the category index into categoryIndex, which moves the
 * highlight.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RemoteCategoryItemContent(
    private val items: List<Int>,
    private val categoryIndex: MutableIntState,
    private val categories: List<Spi4kaRemoteCategory>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy-list position is translated to a category index, e.g. items = [0, 2, 5] and
        // index 1 give item 2, which must be a valid index into categories.
        val item = items[index]
        // Keyed on categoryIndex and item, so the same callback object is reused across
        // recompositions and rebuilt only if the row's category changes.
        val onClick = remember(categoryIndex, item) { CategoryTabClick(item, categoryIndex) }
        // Reading categoryIndex.intValue here and in the text colour makes the row recompose when
        // the selection changes, switching the background and text colour together.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (item == categoryIndex.intValue) Color(0xFF15304C) else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The title comes from categories[item], not categories[index], so the row shows the
            // category that its click selects.
            Text(
                categories[item].title,
                color = if (item == categoryIndex.intValue) RemoteBlue else RemoteText,
                fontWeight = FontWeight.Black,
                fontSize = 12.sp,
            )
        }
    }
}
