package com.taldemex.cabinet

// Default content type for list items: none.
class RemoteChannelGroupNullContentType : (Any?) -> Any? {
    /**
     * Null gives every group one shared content type, so the list can reuse items freely.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
