/*
 * Binds one row to onDelete, giving a no-argument action that passes that row to onDelete each
 * time it is invoked.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class BgwCommentsCardDeleteAction(
    private val onDelete: (JSONObject) -> Unit,
    private val row: JSONObject
) : () -> Unit {
    override fun invoke() {
        onDelete(row)
    }
}
