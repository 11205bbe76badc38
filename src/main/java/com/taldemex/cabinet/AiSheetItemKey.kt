/*
 * Turns a list index into the key computed from items[index].
 */
package com.taldemex.cabinet

internal class AiSheetItemKey(
   private val key: (Any?) -> Any,
   private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
