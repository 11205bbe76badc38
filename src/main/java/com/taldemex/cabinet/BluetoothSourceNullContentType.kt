package com.taldemex.cabinet

// Default per-item lambda of a lazy list: yields null for every item.
object BluetoothSourceNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
