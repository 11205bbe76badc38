/*
 * Renders the post at the given index with BgwPostRow and forwards the patch, delete and author
 * callbacks unchanged. The cast fails if the entry is not a JSONObject.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class BgwPostsItem(
    private val items: List<Any?>,
    private val onPatch: (JSONObject, String, String, String) -> Unit,
    private val onDelete: (JSONObject) -> Unit,
    private val onAuthor: (JSONObject) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        BgwPostRow(items[index] as JSONObject, onPatch, onDelete, onAuthor)
    }
}
