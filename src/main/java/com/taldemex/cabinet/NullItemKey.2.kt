package com.taldemex.cabinet

internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its type or value.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
