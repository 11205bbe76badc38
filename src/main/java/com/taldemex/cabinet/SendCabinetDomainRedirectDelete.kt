/*
 * Deletes a redirect, taking both ids from the redirect's JSON object.
 */
package com.taldemex.cabinet

import org.json.JSONObject

suspend fun sendCabinetDomainRedirectDelete(
    token: String,
    redirect: JSONObject
): JSONObject {

    // optInt gives 0 when service_id is absent or not numeric.
    val domainServiceId = redirect.optInt("service_id")

    val redirectServiceId = workshopServerRedirectId(redirect)

    return Spi4kaApi.deleteCabinetDomainRedirect(
        token,
        domainServiceId,
        redirectServiceId,
    )
}
