/*
 * Groups a support form's fields under one key and flags whether an identity card is required.
 */
package com.taldemex.cabinet

data class SupportFormOption(
    val key: String,
    val label: String,
    val requiresIdentityCard: Boolean,
    val fields: List<SupportFieldSpec>
)
