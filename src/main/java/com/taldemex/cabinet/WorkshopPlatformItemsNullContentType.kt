package com.taldemex.cabinet

/**
 * Ignores its argument and always returns null. One shared instance serves every caller.
 */
object WorkshopPlatformItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
