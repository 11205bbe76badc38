/*
 * Content-type function that returns null for any QR-frame item passed in.
 */
package com.taldemex.cabinet

object WorkshopQrFrameItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
