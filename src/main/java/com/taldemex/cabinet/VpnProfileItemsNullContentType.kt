package com.taldemex.cabinet

/**
 * Content-type function that returns null for every item. It is a single shared instance.
 */
object VpnProfileItemsNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Nothing? = null
}
