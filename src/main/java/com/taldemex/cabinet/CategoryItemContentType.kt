/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class CategoryItemContentType(
  private val contentType: Function1<JSONObject, Nothing?>,
  private val items: List<JSONObject>,
) : Function1<Int, Nothing?> {
  override fun invoke(index: Int): Nothing? = contentType(items[index])
}
