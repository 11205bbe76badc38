package com.taldemex.cabinet

/**
 * Gives every item a null key, whatever the item is.
 */
internal class BrowserStartNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?) = null
}
