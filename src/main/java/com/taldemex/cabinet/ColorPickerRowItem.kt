/*
 * Produces the lazy-list item content for one color option, drawn as a chip that reports its
 * name-value pair when tapped.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Selection compares selected with the pair's value ignoring case, so "abc" matches "ABC"; an
 * index outside items throws.
 */
internal fun colorPickerRowItem(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (Pair<String, String>) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val option = items[index]
    val (name, value) = option
    val isSelected = selected.equals(value, ignoreCase = true)
    ColorOptionChip(
        name,
        value,
        isSelected,
        remember(onSelect, option) { { onSelect(option) } }
    )
}
