/*
 * Thin suspend wrapper that passes the login captcha state holders, in the same order, to
 * loadCaptcha.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal suspend fun loginCaptchaLoad(
    captchaLoading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
    captchaQuestion: MutableState<String>,
    captchaAnswer: MutableState<String>,
    localMessage: MutableState<String>
) {
    // Argument order must match loadCaptcha's parameters.
    loadCaptcha(
        captchaLoading,
        captchaToken,
        captchaQuestion,
        captchaAnswer,
        localMessage
    )
}
