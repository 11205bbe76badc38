/*
 * Draws one fixed-width chip for the template at an index. Its label comes from nativeText's
 * "name", and a click passes the template's "id" to onTemplateSelect.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class TemplateItemContent(
  private val items: List<JSONObject>,
  private val selectedTemplateId: Int,
  private val onTemplateSelect: (Int) -> Unit,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val template: JSONObject = items[index]
    // The click lambda is remembered per callback and template, so recomposition reuses it.
    val name: String = nativeText(template, "name")
    // A blank name falls back to the id, so id 7 is labelled "template 7", and a missing id gives
    // "template 0".
    NativeChip(
      label = name.ifBlank { "template ${template.optInt("id")}" },
      selected = selectedTemplateId == template.optInt("id"),
      modifier = Modifier.width(150.dp),
      onClick = remember(onTemplateSelect, template) { { onTemplateSelect(template.optInt("id")) } },
    )
  }
}
