/*
 * Forwards token and report body to Spi4kaApi.profileGuardReport; its return type is inferred from
 * that call.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun sendDefReportResponse(token: String, body: JSONObject) = Spi4kaApi.profileGuardReport(token, body)
