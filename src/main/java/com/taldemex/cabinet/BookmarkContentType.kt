/*
 * Looks up the bookmark at a list index and returns whatever the supplied content-type function
 * gives for it.
 */
package com.taldemex.cabinet

class BookmarkContentType(
    private val contentType: (GksBrowserBookmark) -> Any?,
    private val items: List<GksBrowserBookmark>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
