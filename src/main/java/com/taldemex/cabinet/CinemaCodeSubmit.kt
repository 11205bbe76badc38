/*
 * Sends the typed cinema code with the token, then empties the shared field; if the send throws,
 * the code stays.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class CinemaCodeSubmit(
    private val token: String,
    private val cinemaCode: MutableState<String>,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Spi4kaApi.cinemaCode(token, cinemaCode.value)
        cinemaCode.value = ""
        return "Код отправлен"
    }
}
