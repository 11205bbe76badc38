/*
 * Updates an existing redirect, found by domain service id and redirect id, with new subdomain,
 * target, title and description.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendCabinetDomainRedirectUpdate(
    token: String,
    domainServiceId: Int,
    redirectServiceId: String,
    subdomain: String,
    normalizedTarget: String,
    redirectTitle: MutableState<String>,
    redirectDescription: MutableState<String>
): JSONObject {

    // Title and description are trimmed, then cut to 120 and 500 characters; the target is not
    // trimmed, only cut at 1000.
    return Spi4kaApi.updateCabinetDomainRedirect(
        token,
        domainServiceId,
        redirectServiceId,
        subdomain,
        normalizedTarget.take(1000),
        redirectTitle.value.trim().take(120),
        redirectDescription.value.trim().take(500),
    )
}
