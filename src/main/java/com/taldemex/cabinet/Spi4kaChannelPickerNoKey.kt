package com.taldemex.cabinet

/** Default item content type: always null. */
internal object Spi4kaChannelPickerNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(obj: Any?): Nothing? = null
}
