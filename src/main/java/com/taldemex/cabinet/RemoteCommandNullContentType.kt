package com.taldemex.cabinet

// Default content type: no type for any command item.
object RemoteCommandNullContentType : (Pair<String, RemoteKey>) -> Nothing? {
    /**
     * Nothing? admits only null, so every command item maps to null.
     */
    override fun invoke(item: Pair<String, RemoteKey>): Nothing? {
        return null
    }
}
