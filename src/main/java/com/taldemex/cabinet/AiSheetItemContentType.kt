/*
 * Turns a list index into the content type that contentType gives for items[index].
 */
package com.taldemex.cabinet

internal class AiSheetItemContentType(
   private val contentType: (Any?) -> Any?,
   private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
