/*
 * Renders one category row of a lazy list from the JSONObject at the given index. The row shows
 * the category name, its display order (100 when the field is absent) and whether it is active. It
 * is followed by up, down and on/off buttons and, for non-default rows, a delete button. The three
 * patch buttons pass the shared onPatch callback and the row to bgwPatchUp, bgwPatchDown and
 * bgwPatchToggle, which build the click handlers, while delete calls onDelete with the row
 * directly.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** One row of the categories list: name, order and state, with move, toggle and delete buttons. */
class BgwCategoriesCardItem(
  private val items :  List<*>,
  private val onPatch: (JSONObject, String, Any) -> Unit,
  private val onDelete: (JSONObject) -> Unit,
) {

  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The cast throws if the item is not a JSONObject, and index must lie within items.
    val row = items[index] as JSONObject
    Row(
      modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(10.dp))
          .background(BgwSoft)
          .border(1.dp, BgwLine, RoundedCornerShape(10.dp))
          .padding(10.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the text column whatever width the fixed-width buttons leave, and
      // maxLines keeps a long name to one line.
      Column(
        modifier = Modifier.weight(1f),
      ) {
        Text(
          bgwText(
            row,
            "name",
          ),
          color = BgwText,
          fontWeight = FontWeight.ExtraBold,
          maxLines = 1,
        )
        // optBoolean yields false when is_active is missing, so such a row reads as inactive; for
        // example display_order 3 with is_active true shows "order 3 · active".
        Text(
          "order " + row.optInt("display_order", 100) + " · " + if (row.optBoolean("is_active")) "active" else "inactive",
          color = BgwMuted,
          fontSize = 12.sp,
        )
      }
      BgwMiniButton(
        text = "↑",
        modifier = Modifier.width(42.dp),
        color = BgwBlue,
        onClick = remember(onPatch, row) {
          // remember, keyed on onPatch and row, keeps the handler that bgwPatchUp built across
          // recompositions until either key changes.
          bgwPatchUp(onPatch, row)
        },
      )
      BgwMiniButton(
        text = "↓",
        modifier = Modifier.width(42.dp),
        color = BgwBlue,
        onClick = remember(onPatch, row) {
          bgwPatchDown(onPatch, row)
        },
      )
      // The label and color show the action the click will take: an active row shows "Off" in
      // gold, an inactive one "On" in green.
      BgwMiniButton(
        text = if (row.optBoolean("is_active")) "Off" else "On",
        modifier = Modifier.width(58.dp),
        color = if (row.optBoolean("is_active")) BgwGold else BgwGreen,
        onClick = remember(onPatch, row) {
          bgwPatchToggle(onPatch, row)
        },
      )
      // Default categories cannot be deleted.
      if (!row.optBoolean("is_default")) {
        BgwMiniButton(
          text = "×",
          modifier = Modifier.width(42.dp),
          color = BgwRed,
          onClick = remember(onDelete, row) {
            { onDelete(row) }
          },
        )
      }
    }
  }
}
