/*
 * Draws the bookmark at a list index as a library row showing its title, URL and a bookmark icon.
 * Open and delete actions are passed as callbacks bound to that bookmark.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class BookmarkItem(
    private val items: List<GksBrowserBookmark>,
    private val onOpen: (GksBrowserBookmark) -> Unit,
    private val onDeleteBookmark: (GksBrowserBookmark) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list throws IndexOutOfBoundsException.
        val bookmark = items[index]
        GksLibraryRow(
            bookmark.title,
            bookmark.url,
            Icons.Rounded.Bookmark,
            remember(onOpen, bookmark) { { onOpen(bookmark) } },
            remember(onDeleteBookmark, bookmark) { { onDeleteBookmark(bookmark) } },
        )
    }
}
