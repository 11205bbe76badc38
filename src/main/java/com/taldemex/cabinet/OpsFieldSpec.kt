/*
 * Describes one input field by key and label, with placeholder defaulting empty.
 */
package com.taldemex.cabinet

internal data class OpsFieldSpec(
    val key: String,
    val label: String,
    val placeholder: String = ""
)
