/*
 * A key function that ignores its item and returns null, the only value that Nothing? allows.
 */
package com.taldemex.cabinet

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
