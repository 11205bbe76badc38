/*
 * Renders one category chip in a lazy list whose items are indices into the categories list. The
 * chip shows the category title and is selected when its index equals categoryIndexState. Clicking
 * it runs a remembered CategorySelectAction keyed on that state and index.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class TvLocalCategoryItemContent(
    private val items: List<Any?>,
    private val categories: List<Any?>,
    private val categoryIndexState: MutableIntState,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The item must be a Number that is a valid index into categories, otherwise the cast or
        // the lookup throws.
        val categoryIndex = (items[index] as Number).toInt()
        // A missing or blank title falls back to a fixed placeholder label.
        val title = (categories[categoryIndex] as JSONObject).optString("title").ifBlank { "Категория" }
        val active = categoryIndex == categoryIndexState.intValue
        val onClick = remember(categoryIndexState, categoryIndex) {
            CategorySelectAction(categoryIndex, categoryIndexState)
        }
        Chip(text = title, selected = active, onClick = onClick)
    }
}
