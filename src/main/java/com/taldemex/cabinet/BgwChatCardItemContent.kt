/*
 * Acts as the lazy-list item content for chat cards: for each index it draws a chat row with the
 * delete and sanction callbacks.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

class BgwChatCardItemContent(
    private val items: List<JSONObject>,
    private val onDelete: (JSONObject) -> Unit,
    private val onSanction: (JSONObject, Int, String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        BgwChatRow(items[index], onDelete, onSanction)
    }
}
