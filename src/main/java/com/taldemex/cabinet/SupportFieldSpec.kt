/*
 * Holds one support-form field; when not given, it is an optional single-line text input with no
 * choices.
 */
package com.taldemex.cabinet

data class SupportFieldSpec(
    val key: String,
    val label: String,
    val type: String = "text",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val lines: Int = 1
)
