/*
 * Gives every list index the same content type, so all rows share one type.
 */
package com.taldemex.cabinet

class CatalogItemContentType(private val items: List<PhoneDevice>) : (Int) -> Any {
   override fun invoke(index: Int): Any {
      val device: PhoneDevice = items[index]
      return "phone-device"
   }
}
