/*
 * Draws the category at a lazy-list index as a CategoryRow, reporting its "id" on click.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class CategoryItemContent(
  private val items: List<JSONObject>,
  private val selectedCategoryId: Int,
  private val onCategorySelect: (Int) -> Unit,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val category: JSONObject = items[index]
    // optInt gives 0 for a missing id, and the click lambda is remembered per callback and
    // category.
    CategoryRow(
      category = category,
      selected = selectedCategoryId == category.optInt("id"),
      onClick = remember(onCategorySelect, category) { { onCategorySelect(category.optInt("id")) } },
    )
  }
}
