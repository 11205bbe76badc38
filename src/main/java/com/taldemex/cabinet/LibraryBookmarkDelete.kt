/*
 * A no-argument action that passes its fixed bookmark to onDeleteBookmark on each call.
 */
package com.taldemex.cabinet

internal class LibraryBookmarkDelete(
   private val onDeleteBookmark: (GksBrowserBookmark) -> Unit,
   private val bookmark: GksBrowserBookmark
) : () -> Unit {
  override fun invoke() {
    onDeleteBookmark(bookmark)
  }
}
