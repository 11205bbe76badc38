package com.taldemex.cabinet

class CommandItemKey(
    private val itemKey: (Pair<String, RemoteKey>) -> Any,
    private val items: List<Pair<String, RemoteKey>>
) : (Int) -> Any {
    /**
     * Index must be within items; get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(index: Int): Any {
        return itemKey(items[index])
    }
}
