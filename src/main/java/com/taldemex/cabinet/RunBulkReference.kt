/*
 * Binds the three state holders to runBulk and returns a lambda that needs only the confirm text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal fun runBulkReference(
    selectedIds: MutableState<Set<Int>>,
    message: MutableState<String>,
    confirmBulk: MutableState<String>,
): (String) -> Unit = { confirm: String ->
    runBulk(selectedIds, message, confirmBulk, confirm)
}
