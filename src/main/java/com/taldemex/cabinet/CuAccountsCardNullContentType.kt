/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.taldemex.cabinet

object CuAccountsCardNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
