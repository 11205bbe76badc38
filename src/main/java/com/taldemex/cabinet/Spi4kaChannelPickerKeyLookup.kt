package com.taldemex.cabinet

/** Maps an item index to the key of that item. */
internal class Spi4kaChannelPickerKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws. The item passed to key may be null.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
