package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendPublicDomainSearch(
    clean: String,
    contactPrivacy: MutableState<Boolean>,
    bonusCode: MutableState<String>,
    termYears: MutableIntState,
    paymentMethod: MutableState<String>,
    priceProfile: MutableState<String>,
    priceCurrency: MutableState<String>
): JSONObject {

    // State values are read once here, so edits made while the request runs do not change it.
    // Only the promo code is trimmed. Method, profile and currency are sent as stored.
    return Spi4kaApi.publicDomainSearch(
        clean,
        12,
        contactPrivacy.value,
        bonusCode.value.trim(),
        termYears.intValue,
        paymentMethod.value,
        priceProfile.value,
        priceCurrency.value,
    )
}
