package com.taldemex.cabinet

/**
 * Gives every item a null content type, whatever the item is.
 */
internal class BrowserStartNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?) = null
}
