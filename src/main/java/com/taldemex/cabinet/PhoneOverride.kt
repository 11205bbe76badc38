/*
 * Holds an immutable set of per-phone values: nullable scalars, a string-to-string map and four
 * string-keyed integer maps, with data-class equality and no behaviour.
 */
package com.taldemex.cabinet

internal data class PhoneOverride(
    val publicName: String?,
    val factoryPrice: Int?,
    val support: Int?,
    val principal: Int?,
    val imageUrl: String?,
    val colorImages: Map<String, String>,
    val planSupport: Map<String, Int>,
    val planSupportNew: Map<String, Int>,
    val planSupportMnp: Map<String, Int>,
    val planSupportChange: Map<String, Int>,
    val additionalDiscount: Int?,
    val promo: Boolean?,
    val enabled: Boolean?,
    val giftText: String?
)
