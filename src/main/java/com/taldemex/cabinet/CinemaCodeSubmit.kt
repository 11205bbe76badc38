package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class CinemaCodeSubmit(
    private val token: kotlin.String,
    private val cinemaCode: MutableState<kotlin.String>,
) : suspend () -> kotlin.String {
    override suspend fun invoke(
        ): kotlin.String {
        Spi4kaApi.cinemaCode(token, cinemaCode.value)
        // The code is cleared only after the request returns without throwing.
        cinemaCode.value = ""
        return "Код отправлен"
    }
}
