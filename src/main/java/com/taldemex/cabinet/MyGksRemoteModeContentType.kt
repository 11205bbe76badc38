/*
 * Maps a lazy-list index to the content type of the mode stored there.
 */
package com.taldemex.cabinet

internal class MyGksRemoteModeContentType(
    private val contentType: (MyGksRemoteMode) -> Any?,
    private val items: List<MyGksRemoteMode>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
