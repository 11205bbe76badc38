/*
 * Renders one ad post row in a lazy list. The object is itself a composable that takes the item
 * scope and index, looks up the JSON post by index, and passes it to AdPostCard together with
 * remembered handlers.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class AdPostItemContent(
    private val items: List<JSONObject>,
    private val token: String,
    private val currentClientId: Int,
    private val categories: MutableState<List<JSONObject>>,
    private val feed: MutableState<List<JSONObject>>,
    private val onMessage: (String?) -> Unit,
    private val reload: () -> Unit,
    private val editingPost: MutableState<JSONObject?>,
    private val showComposer: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // This handler is remembered without keys, so the one built in the first composition is
        // kept for this item. The feed handler on the next line is rebuilt whenever categories or
        // feed is a different state object.
        val onEditPost = remember { editPostHandler(editingPost, showComposer) }
        val onCategoryFeed = remember(categories, feed) { categoryFeedHandler(categories, feed) }
        AdPostCard(item, token, currentClientId, onEditPost, onCategoryFeed, onMessage, reload)
    }
}
