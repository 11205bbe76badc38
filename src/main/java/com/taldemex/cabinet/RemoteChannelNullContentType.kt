package com.taldemex.cabinet

// Default content type for list items: none.
class RemoteChannelNullContentType : (Any?) -> Any? {
    /**
     * Null gives every channel one shared content type, so the list can reuse items freely.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
