/*
 * One service price: prices are strings, optional fields default to empty, and official defaults
 * to true.
 */
package com.taldemex.cabinet

internal data class RepairPartPrice(
    val title: String,
    val newPrice: String,
    val refurbPrice: String = "",
    val note: String = "",
    val partCode: String = "",
    val modelCode: String = "",
    val official: Boolean = true
)
