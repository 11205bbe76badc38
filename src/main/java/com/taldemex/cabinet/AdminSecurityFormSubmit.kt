/*
 * Saves the admin PIN and biometric choice taken from form state. When biometrics were requested,
 * it calls showAdminBiometric first with two callbacks. The first callback keeps biometrics on.
 * The second turns them off and puts the received prefix before the PIN-saved message. Every path
 * stores the PIN, marks an unlock, clears busy and calls onReady.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState

private fun submitAdminSecurityForm(
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    enableBio: MutableState<Boolean>,
    security: AdminLocalSecurity,
    onReady: () -> Unit,
    pin: MutableState<String>,
) {
    // busy stays true until one of the three branches below clears it.
    busy.value = true
    message.value = "Сохраняю защиту..."
    if (enableBio.value) {
        showAdminBiometric(
            context,
            {
                security.biometricEnabled = true
                security.setPin(pin.value)
                security.markUnlocked()
                message.value = "Защита сохранена."
                busy.value = false
                onReady()
            },
            { prefix: String ->
                security.biometricEnabled = false
                security.setPin(pin.value)
                security.markUnlocked()
                message.value = "$prefix PIN сохранен."
                busy.value = false
                onReady()
            },
        )
    } else {
        security.biometricEnabled = false
        security.setPin(pin.value)
        security.markUnlocked()
        message.value = "Защита сохранена."
        busy.value = false
        onReady()
    }
}
