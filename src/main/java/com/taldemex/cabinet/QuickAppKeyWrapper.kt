/*
 * Maps a lazy-list index to the key of the quick app stored there.
 */
package com.taldemex.cabinet

internal class QuickAppKeyWrapper(
    private val key: (QuickApp) -> Any?,
    private val items: List<QuickApp>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
