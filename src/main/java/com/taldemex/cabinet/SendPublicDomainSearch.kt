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
    val hideContact = contactPrivacy.value

    // Only the promo code is trimmed. Method, profile and currency are sent as stored.
    val promoCode = bonusCode.value.trim()

    val years = termYears.intValue

    val method = paymentMethod.value

    val profile = priceProfile.value

    val currency = priceCurrency.value

    return Spi4kaApi.publicDomainSearch(
        clean,
        12,
        hideContact,
        promoCode,
        years,
        method,
        profile,
        currency,
    )
}
