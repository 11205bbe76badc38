/*
 * Draws the list item at an index as a chat bubble. The item is cast to LocalAiMessage, placed at
 * the start when it is from the assistant and at the end otherwise, and wrapped in a rounded
 * Surface around AiSheetBubble.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AiSheetItemContent(private val items: List<Any?>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws ClassCastException if the item at this index is not a LocalAiMessage.
    val message = items[index] as LocalAiMessage
    Box(
      Modifier.fillMaxWidth(),
      contentAlignment = if (message.assistant) Alignment.CenterStart else Alignment.CenterEnd
    ) {
      Surface(
        Modifier.widthIn(max = 330.dp),
        RoundedCornerShape(16.dp),
        color = if (message.assistant) BgSoft else NeonDeep
      ) { AiSheetBubble(message) }
    }
  }
}
