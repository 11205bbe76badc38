/*
 * Builds the lazy-list item content for one effect option, shown as a single-line pill whose label
 * is the pair's second element. Tapping it passes the whole pair to onSelect, and the selected
 * pill switches to the gold brush, gold border and accent text color.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selection is an exact, case-sensitive match of selected against the pair's first element, unlike
 * the color picker's value match. The click lambda is remembered with onSelect and option as keys,
 * so recomposition reuses the same instance. The 999.dp corner radius fully rounds the ends.
 */
internal fun containerEffectPickerItemContent(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (Pair<String, String>) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val option = items[index]
    val isSelected = selected == option.first
    Text(
        text = option.second,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (isSelected) GoldBrush else Brush.linearGradient(listOf(CardSoft, Card)))
            .border(1.dp, if (isSelected) Gold.copy(alpha = 0.7f) else FieldBorder, RoundedCornerShape(999.dp))
            .clickable(onClick = remember(onSelect, option) { { onSelect(option) } })
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (isSelected) OnAccent else TextMain,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        maxLines = 1
    )
}
