/*
 * Passes changePassword to apiRun with the callbacks; the same MutableStates given here are the
 * ones it clears.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun runPasswordChange(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    oldPass: MutableState<String>,
    newPass: MutableState<String>
) = apiRun(onMessage, reload) {
    changePassword(token, oldPass, newPass)
}
