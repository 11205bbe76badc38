package com.taldemex.cabinet

/** Default item content type: always null. */
internal object Spi4kaChannelPickerNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
