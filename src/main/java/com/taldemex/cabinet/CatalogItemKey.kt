/*
 * Builds a list key by passing the index and its device to the supplied key function.
 */
package com.taldemex.cabinet

class CatalogItemKey(
    private val key: (Int, PhoneDevice) -> Any,
    private val items: List<PhoneDevice>
) : (Int) -> Any {
   override fun invoke(index: Int): Any {
      return key(index, items[index])
   }
}
