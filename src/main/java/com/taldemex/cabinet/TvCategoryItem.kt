/*
 * Renders one category chip in a lazy list whose items are category indexes. Each index is
 * resolved to its JSON title, the chip is marked selected when it equals the current category
 * index state, and a remembered TvCategorySelect is used as the click handler.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class TvCategoryItem(
    private val items: List<*>,
    private val categories: List<JSONObject>,
    private val channelSearchQueryState: MutableState<String>,
    private val categoryIndexState: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a Number that is a valid index into categories, otherwise the cast or
        // the list lookup throws.
        val categoryIndex = (items[index] as Number).toInt()
        Chip(
            text = categories[categoryIndex].optString("title").ifBlank { "Категория" },
            selected = categoryIndex == categoryIndexState.intValue,
            onClick = remember(channelSearchQueryState, categoryIndex, categoryIndexState) {
                TvCategorySelect(
                    categoryIndex = categoryIndex,
                    channelSearchQueryState = channelSearchQueryState,
                    categoryIndexState = categoryIndexState
                )
            }
        )
    }
}
