/*
 * Maps a list index to a key by applying key to the item there.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class TemplateItemKey(
  private val key: Function1<JSONObject, Int>,
  private val items: List<JSONObject>,
) : Function1<Int, Int> {
  override fun invoke(index: Int): Int = key(items[index])
}
