/*
 * Sends a child safety complaint as a service request built from client fields and the user's
 * text, then closes the report dialog; the lambda ends with a confirmation string handed back to
 * apiRun.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun profileChildSafetyReport(
    token: String,
    client: JSONObject,
    reportText: String,
    showChildSafetyReport: MutableState<Boolean>,
    setLocalMessage: (String) -> Unit,
    reload: () -> Unit
) {

    apiRun(setLocalMessage, reload) {

        // trimIndent strips the shared indentation; reportText is appended afterwards unchanged,
        // so its own whitespace stays.
        val text = """
                                CHILD SAFETY REPORT

                                Client: ${client.optString("full_name")}
                                Login: ${client.optString("client_code")}
                                Phone: ${client.optString("phone")}

                                Report:
                            """.trimIndent() + "\n" + reportText

        Spi4kaApi.serviceRequest(
            token,
            "child_safety",
            text
        )

        // The dialog closes only after serviceRequest returns without throwing.
        showChildSafetyReport.value = false

        "Жалоба по безопасности отправлена"
    }
}
