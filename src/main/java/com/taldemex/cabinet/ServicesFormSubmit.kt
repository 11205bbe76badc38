/*
 * Builds a service-request payload from the form state, signature and client record, sends it, and
 * then resets the form. The outer callable packs its inputs into a Request and passes it to apiRun
 * along with the message and reload callbacks. Request assembles the JSON, makes the network call
 * and returns the confirmation text. The form state lives in Compose state holders, so the reset
 * is seen by everything that reads them.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ServicesFormSubmit(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val supportForm: SupportFormOption,
    private val signatureDataUrl: String,
    private val a4Document: String,
    private val client: JSONObject,
    private val token: String,
    private val signatureStrokes: SnapshotStateList<List<Offset>>,
    private val fieldValues: MutableState<Map<String, String>>,
    private val signatureText: MutableState<String>,
    private val cardIdNumber: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        scope: CoroutineScope,
    ) {
        apiRun(
            onMessage,
            reload,
            Request(
                supportForm,
                signatureDataUrl,
                a4Document,
                client,
                token,
                signatureStrokes,
                fieldValues,
                signatureText,
                cardIdNumber,
            ),
        )
    }

    /**
     * Carries the same inputs as the outer class, so apiRun gets a no-argument suspend callable
     * that returns the message.
     */
    private class Request(
        private val supportForm: SupportFormOption,
        private val signatureDataUrl: String,
        private val a4Document: String,
        private val client: JSONObject,
        private val token: String,
        private val signatureStrokes: SnapshotStateList<List<Offset>>,
        private val fieldValues: MutableState<Map<String, String>>,
        private val signatureText: MutableState<String>,
        private val cardIdNumber: MutableState<String>,
    ) : suspend () -> String {
        override suspend fun invoke(): String {
            val fields = JSONObject()
            // Blank values are dropped and the rest are trimmed; for example {a: " x ", b: "  "}
            // becomes {a: "x"}.
            fieldValues.value.forEach {
                if (it.value.isNotBlank()) {
                    fields.put(it.key, it.value.trim())
                }
            }

            // The typed signature is written here and again at the top level of the payload.
            val document = JSONObject()
                .put("format", "A4")
                .put("document_text", a4Document)
                .put("document_page_count", 1)
                .put("signature_typed", signatureText.value.trim())

            // signature_mode is "drawn" when a signature data URL is present and "typed" when it
            // is blank.
            val payload = JSONObject()
                .put("source", "my-gks-native")
                .put("source_app", "My GKS 1.0")
                .put("form_key", supportForm.key)
                .put("form_title", supportForm.label)
                .put("fields", fields)
                .put("signature_typed", signatureText.value.trim())
                .put("signature_mode", if (signatureDataUrl.isBlank()) "typed" else "drawn")
                .put("document", document)
                .put(
                    "client",
                    JSONObject()
                        .put("client_code", client.optString("client_code"))
                        .put("unique_public_id", client.optString("unique_public_id"))
                        .put("unique_edge_code", client.optString("unique_edge_code")),
                )
            // A drawn signature's data URL goes both at the top level and inside the nested
            // document object.
            if (signatureDataUrl.isNotBlank()) {
                payload.put("signature_data_url", signatureDataUrl)
                document.put("signature_data_url", signatureDataUrl)
            }
            // The card number is used only by forms that require it. Other forms pass an empty
            // string to serviceRequest and leave out the identity_card_number key, and a blank
            // number on a requiring form also leaves the key out.
            val idCardNumber = if (supportForm.requiresIdentityCard) cardIdNumber.value else ""
            if (idCardNumber.isNotBlank()) payload.put("identity_card_number", idCardNumber)
            // If this throws, none of the steps below run, so the user's entries stay in place.
            Spi4kaApi.serviceRequest(token, supportForm.key, a4Document, payload.toString(), idCardNumber)
            // Reset the form after a successful submit
            fieldValues.value = supportForm.fields.associate { it.key to "" }
            // Each field defined by the form gets an empty value, and any other keys are dropped.
            // The card number is cleared only when the form used it.
            if (supportForm.requiresIdentityCard) cardIdNumber.value = ""
            signatureStrokes.clear()
            signatureText.value = ""
            return "Форма отправлена"
        }
    }
}
