/*
 * A no-argument action that passes its bookmark's url to onOpen when invoked.
 */
package com.taldemex.cabinet

internal class LibraryBookmarkOpen(
   private val onOpen: (String) -> Unit,
   private val bookmark: GksBrowserBookmark
) : () -> Unit {
  override fun invoke() {
    onOpen(bookmark.url)
  }
}
