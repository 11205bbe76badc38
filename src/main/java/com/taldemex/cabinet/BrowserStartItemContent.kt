/*
 * Draws the item at an index as a GksQuickLink. The item is a Triple of two strings and an icon,
 * and the link gets its first and third values.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class BrowserStartItemContent(
   private val items: List<Any?>,
   private val onAi: () -> Unit,
   private val onBackground: () -> Unit,
   private val onOpen: (String) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val link = items[index] as Triple<String, String, ImageVector>
    // The second value picks the action: "local-ai" calls onAi, "add" calls onBackground, and any
    // other string goes to onOpen.
    GksQuickLink(link.first, link.third, { if (link.second == "local-ai") onAi() else if (link.second == "add") onBackground() else onOpen(link.second) })
  }
}
