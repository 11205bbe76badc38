/*
 * Sends the selected platform and URL to the API and returns a fixed confirmation. The URL field
 * is cleared only if the call does not throw.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal suspend fun saveWorkshopSocialLink(
    token: String,
    platform: MutableState<String>,
    socialUrl: MutableState<String>,
): String {
    Spi4kaApi.saveSocialLink(token, platform.value, socialUrl.value)
    socialUrl.value = ""
    return "Social link saved"
}
