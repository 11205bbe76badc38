/*
 * Reports a null content type for any item, so all items share one kind.
 */
package com.taldemex.cabinet

object RemotesItemNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
