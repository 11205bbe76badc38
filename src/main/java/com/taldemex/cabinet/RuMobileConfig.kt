/*
 * Groups read-only settings: display text, plan id lists, operator plan ids by key, tariff,
 * service, gift and notification lists, phone overrides by key, custom phones, a discount and z8
 * preorder state.
 */
package com.taldemex.cabinet

internal data class RuMobileConfig(
    val title: String,
    val heroText: String,
    val firstPlanIds: List<String>,
    val afterPlanIds: List<String>,
    val operatorPlanIds: Map<String, OperatorPlanIds>,
    val defaultTerm: Int,
    val tariffs: List<PhonePlan>,
    val services: List<ServiceOption>,
    val gifts: List<GiftOption>,
    val notifications: List<SiteNotification>,
    val phones: Map<String, PhoneOverride>,
    val customPhones: List<PhoneDevice>,
    val additionalDiscount: Int,
    val z8PreorderOpen: Boolean,
    val z8PreorderClosesAtMillis: Long,
)
