/*
 * Forwards the five captcha form states unchanged, in the same order, to loadCaptcha.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Being suspend, it must run inside a coroutine; it returns whatever loadCaptcha returns.
 */
@Suppress("unused")
internal suspend fun loadCaptchaOnStart(
    captchaLoading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
    captchaQuestion: MutableState<String>,
    captchaAnswer: MutableState<String>,
    message: MutableState<String>,
) = loadCaptcha(captchaLoading, captchaToken, captchaQuestion, captchaAnswer, message)
