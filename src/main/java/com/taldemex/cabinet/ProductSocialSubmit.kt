/*
 * Sends the device rating with the current recommendation flag, then replaces the stats state with
 * the returned stats.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal suspend fun submitProductSocial(
    device: PhoneDevice,
    socialKey: String,
    rating: Int,
    social: MutableState<PhoneSocialStats>
) {
    social.value = RuMobilePublicApi.submitPhoneSocial(
        device.id,
        socialKey,
        rating,
        social.value.myRecommended
    )
}
