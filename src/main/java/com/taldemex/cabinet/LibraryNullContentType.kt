/*
 * Returns null as the content type for every item, whatever the argument.
 */
package com.taldemex.cabinet

internal class LibraryNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?) = null
}
