package com.taldemex.cabinet

/**
 * Ignores its argument and always returns null, for any item.
 */
object RemotesItemNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
