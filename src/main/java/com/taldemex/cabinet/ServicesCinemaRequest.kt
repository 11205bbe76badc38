/*
 * Runs the cinema-code action for the given token and state through apiRun, passing along
 * onMessage and reload.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun servicesCinemaRequest(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    cinemaCode: MutableState<String>,
) {
    apiRun(onMessage, reload) { cinemaCodeAction(token, cinemaCode) }
}
