package com.taldemex.cabinet

class CommandItemContentType(
    private val commandContentType: (Pair<String, RemoteKey>) -> Any?,
    private val items: List<Pair<String, RemoteKey>>
): (Int) -> Any? {

    /**
     * Looks up the pair at index; null results pass through unchanged.
     */
    override fun invoke(index: Int): Any? {
        return commandContentType(items[index])
    }
}
