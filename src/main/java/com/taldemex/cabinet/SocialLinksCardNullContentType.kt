/*
 * Gives no content type for any item, returning null for every string.
 */
package com.taldemex.cabinet

internal object SocialLinksCardNullContentType : (String) -> Any? {
    override fun invoke(item: String): Any? {
        return null
    }
}
