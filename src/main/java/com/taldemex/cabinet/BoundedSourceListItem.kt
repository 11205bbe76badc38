/*
 * Renders one SourceRow per JSONObject in a lazy list. The row is marked selected when its
 * optInt("id") equals selectedSourceId. Each of the three callbacks gets its own remembered lambda
 * that passes this source object to onSelect, onCopy or onOpen.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class BoundedSourceListItem(
    private val items: List<JSONObject>,
    private val selectedSourceId: Int,
    private val onSelect: Function1<JSONObject, Unit>,
    private val onCopy: Function1<JSONObject, Unit>,
    private val onOpen: Function1<JSONObject, Unit>,
) {
    // Renders the source row at [index].
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val source = items[index]
        SourceRow(source,
            selectedSourceId == source.optInt("id"),
            remember(onSelect, source) {
                { onSelect(source) }
            },
            remember(onCopy, source) {
                { onCopy(source) }
            },
            remember(onOpen, source) {
                { onOpen(source) }
            })
    }
}
