/*
 * Draws one row of a lazy list of category keys, showing the category's title, a button labelled
 * with its position, and a switch for whether it is shown. The class has the shape of the
 * item-content function that LazyListScope.items takes, so an instance can be passed straight to
 * it. The row reads categoryOrder and hiddenCategories during composition, so any write to those
 * states recomposes it. The same state holders, not copies of their values, are handed to the
 * button and switch handlers.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ProfileCategoryItem(
    private val items: List<String>,
    private val categoryTitleByKey: Map<String, String>,
    private val categoryOrder: MutableState<List<String>>,
    private val hiddenCategories: MutableState<Set<String>>,
    private val positionPickerKey: MutableState<String?>,
    private val showCategoryBar: MutableState<Boolean>,
    private val categoryTitles: List<String>,
    private val playerSettingsSaveSeq: MutableIntState,
    private val playerSettings: JSONObject,
    private val coroutineScope: CoroutineScope,
    private val playerSettingsSaving: MutableState<Boolean>,
    private val token: String,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this throws, so the item count given to the lazy
        // list should be items.size.
        val categoryKey = items[index]
        // A key with no entry in the title map is shown as the raw key.
        val categoryTitle = categoryTitleByKey[categoryKey] ?: categoryKey
        // 1-based position in the category order; keys missing from the order show as 1
        val categoryNumber = (categoryOrder.value.indexOf(categoryKey).takeIf { it >= 0 } ?: 0) + 1
        // The switch is on while the key is absent from the hidden set, so an empty set leaves
        // every switch on.
        val checked = categoryKey !in hiddenCategories.value

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.04f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title all leftover width, so the button and switch keep their
            // natural size at the row's end.
            Text(
                categoryTitle,
                modifier = Modifier.weight(1f),
                color = TextMain,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Keyed on the key and the holder rather than its value, so the same action is reused
            // across recompositions while the row shows the same category.
            val onClick = remember(categoryKey, positionPickerKey) { ProfileScreenPositionPickerAction(categoryKey, positionPickerKey) }
            // For example, with order ["a", "b"] the row for "b" reads "№ 2".
            SmallButton("№ $categoryNumber", onClick = onClick)
            // Every input passed to the toggle is also a remember key, so a new handler is built
            // whenever any of them changes and never keeps a stale one.
            val onCheckedChange = remember(
                hiddenCategories,
                categoryKey,
                showCategoryBar,
                categoryOrder,
                categoryTitles,
                playerSettingsSaveSeq,
                playerSettings,
                coroutineScope,
                playerSettingsSaving,
                token,
                onMessage,
                reload
            ) {
                ProfileCategoryToggle(
                    categoryKey,
                    hiddenCategories,
                    categoryTitles,
                    playerSettings,
                    coroutineScope,
                    showCategoryBar,
                    categoryOrder,
                    playerSettingsSaveSeq,
                    token,
                    onMessage,
                    reload,
                    playerSettingsSaving
                )
            }
            // The switch is controlled: it shows only the computed value and flips only when
            // hiddenCategories changes.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }
}
