package com.taldemex.cabinet

/**
 * Ignores the item, so every item shares one null content type.
 */
internal object SocialLinksCardLinkNullContentType : (String) -> Any? {
    override fun invoke(p1: String): Any? {
        return null
    }
}
