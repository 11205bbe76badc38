/*
 * Maps a lazy-list index to the content type of the quick app stored there.
 */
package com.taldemex.cabinet

internal class QuickAppContentTypeWrapper(
    private val contentType: (QuickApp) -> Any?,
    private val items: List<QuickApp>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
