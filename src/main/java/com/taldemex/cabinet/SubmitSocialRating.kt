package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtLeast

internal suspend fun submitSocialRating(
    device: PhoneDevice,
    socialKey: String,
    social: MutableState<PhoneSocialStats>
) {
    // Sends the opposite of the current recommended flag, so each call toggles it; the returned
    // stats then replace the local state.
    val stats = RuMobilePublicApi.submitPhoneSocial(
        device.id,
        socialKey,
        social.value.myRating.coerceAtLeast(5),
        !social.value.myRecommended
    )
    social.value = stats
}
