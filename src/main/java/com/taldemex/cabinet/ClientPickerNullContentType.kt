/*
 * Gives every client the same null content type, ignoring its argument.
 */
package com.taldemex.cabinet

internal class ClientPickerNullContentType : Function1<Any?, Any?> {
    override fun invoke(client: Any?): Any? {
        return null
    }
}
