/*
 * Content-type function that returns null for every item it is given.
 */
package com.taldemex.cabinet

object WorkshopLinkDomainItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
