/*
 * Submits a consultation request with the chosen device, plans, options and contact details, then
 * clears loading and writes a status text. On failure it opens an SMS carrying the summary to the
 * first contact phone and reports the server error instead.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun submitConsultationRequest(
    device: PhoneDevice,
    months: Int,
    firstPlan: PhonePlan,
    afterPlan: PhonePlan,
    gifts: List<String>,
    operatorOption: OperatorOption,
    connectionType: ConnectionOption,
    selectedColor: PhoneColorOption,
    discountSettings: ExtraDiscountSettings,
    withInternet: Boolean,
    cleanName: String,
    cleanPhone: String,
    cleanCity: String,
    cleanEmail: String,
    cleanDate: String,
    comment: MutableState<String>,
    loading: MutableState<Boolean>,
    context: Context,
    summary: String,
    status: MutableState<String?>
) {
    val result = RuMobilePublicApi.submitConsultation(
        device,
        months,
        firstPlan,
        afterPlan,
        gifts,
        operatorOption,
        connectionType,
        selectedColor,
        discountSettings,
        withInternet,
        cleanName,
        cleanPhone,
        cleanCity,
        cleanEmail,
        cleanDate,
        comment.value
    )
    // Cleared only here, after the request returns; this function never sets loading to true.
    loading.value = false
    // A successful result's string becomes the status text as is.
    status.value = result.fold(
        onSuccess = { it },
        onFailure = {
            // Fall back to sending the application by SMS
            openApplicationSms(context, summary, ContactPhones.first().phone)
            "Сервер не принял заявку: ${it.message ?: "ошибка"}. Открыта SMS."
        }
    )
}
