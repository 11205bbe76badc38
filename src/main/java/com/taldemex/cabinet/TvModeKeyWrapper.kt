/*
 * Maps a lazy-list index to the key of the remote mode stored there.
 */
package com.taldemex.cabinet

internal class TvModeKeyWrapper(
    private val key: (MyGksRemoteMode) -> Any?,
    private val items: List<MyGksRemoteMode>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
