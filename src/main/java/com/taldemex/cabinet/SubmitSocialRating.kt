package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtMost

internal suspend fun submitSocialRating(
    device: PhoneDevice,
    socialKey: String,
    social: MutableState<PhoneSocialStats>
) {
    // Sends the user's own rating with the opposite of the current recommended flag, so each call
    // toggles it; the returned stats then replace the local state.
    social.value = RuMobilePublicApi.submitPhoneSocial(
        device.id,
        socialKey,
        social.value.myRating.coerceAtMost(5),
        !social.value.myRecommended
    )
}
