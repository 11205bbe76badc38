/*
 * Turns a per-item content type function into the index-based form by looking up the item at that
 * index.
 */
package com.taldemex.cabinet

internal class SocialLinksCardItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
